/*
 * Describes one payment method from a server reply, with the entries of its optional "field" array
 * turned into Field objects. Each Field holds an input's settings and a value that setValue can
 * change after parsing, and canBeDisplayed picks the text fields marked mandatory. All values are
 * strings from optString, so missing keys read as "", and nothing here is persisted.
 */
package com.qualeren.qualeren.model.account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {

    private String ref;
    private String system;
    private String facilitator;
    private String name;
    private String partner;
    private String cancellable;
    private String image;
    private List<Field> fields;

    public PaymentMethod(JSONObject jsonObject) {
        ref = jsonObject.optString("ref");
        system = jsonObject.optString("system");
        facilitator = jsonObject.optString("facilitator");
        name = jsonObject.optString("name");
        partner = jsonObject.optString("partner");
        cancellable = jsonObject.optString("cancellable");
        image = jsonObject.optString("image");

        fields = new ArrayList<>();
        // optJSONArray returns null for a missing key or a non-array value, which leaves fields an
        // empty list rather than null.
        JSONArray jsonFields = jsonObject.optJSONArray("field");
        if (jsonFields != null)
            for (int i = 0; i < jsonFields.length(); ++i)
                try {
                    // An element that is not a JSON object is skipped, and the loop goes on with
                    // the rest.
                    fields.add(new Field(jsonFields.getJSONObject(i)));
                } catch (JSONException ignored) { }
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Being an inner class, each Field needs an enclosing PaymentMethod instance.
     */
    public class Field {

        private String type;
        private String mandatory;
        private String feature;
        private String ref;
        private String format;
        private String name;
        private String description;
        private String value;

        public Field(JSONObject jsonObject) {
            type = jsonObject.optString("type");
            mandatory = jsonObject.optString("mandatory");
            feature = jsonObject.optString("feature");
            ref = jsonObject.optString("ref");
            format = jsonObject.optString("format");
            name = jsonObject.optString("name");
            description = jsonObject.optString("description");
            value = jsonObject.optString("value");
        }

        public boolean canBeDisplayed() {
            // Both checks compare text exactly: type "text" with mandatory "0" gives false, and so
            // would mandatory "true".
            return type.equals("text") && mandatory.equals("1");
        }

        public String getName() {
            return name;
        }

        public String getFormat() {
            return format;
        }

        public boolean hasDescription() {
            return description != null && !description.isEmpty();
        }

        public String getDescription() {
            return description;
        }

        public String getRef() {
            return ref;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
