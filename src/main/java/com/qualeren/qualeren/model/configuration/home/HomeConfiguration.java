/*
 * Holds the top-level button list read from a 'buttons' entry; getSections returns that same list,
 * which is null if the entry is absent.
 */
package com.qualeren.qualeren.model.configuration.home;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class HomeConfiguration {

    private List<ButtonConfiguration> buttons;

    public List<ButtonConfiguration> getSections(){
        return buttons;
    }
}
