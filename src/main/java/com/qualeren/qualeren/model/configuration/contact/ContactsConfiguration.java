/*
 * Root of the contact screen configuration: a form flag and the ordered list of contact entries,
 * of which only the list is exposed.
 */
package com.qualeren.qualeren.model.configuration.contact;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class ContactsConfiguration {

    private boolean form;
    private List<ContactConfiguration> contacts;

    /**
     * Returns the list itself, so callers share it with this object; it is null when the key is
     * absent.
     */
    public List<ContactConfiguration> getContacts() {
        return contacts;
    }
}
