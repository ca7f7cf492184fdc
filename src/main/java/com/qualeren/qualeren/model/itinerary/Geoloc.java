/*
 * Maps a geocoding response to a list of addresses through Jackson. The response nests addresses
 * under points, then addresses, then address, and the last level may be one object or an array;
 * Addresses.setAddress turns either form into a list. Each Address takes its coordinates and city
 * flag from an '@attributes' child through a private setter. getAddresses returns an empty list
 * when any level is missing.
 */
package com.qualeren.qualeren.model.itinerary;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Geoloc {

    private static class Attributes {
        private String type;
        private float lat;
        /**
         * The JSON key is 'long', a Java keyword, so it is mapped onto lon.
         */
        @JsonProperty("long")
        private float lon;
    }

    @JsonIgnoreProperties({"country","insee"})
    public static class Address {
        private String street;
        private String city;
        private String zipcode;
        private String hnbr;
        private LatLng latlng;
        private boolean isCity;

        // Jackson calls this for the '@attributes' key; a type of 'CITY' marks a result that is a
        // whole city.
        @JsonProperty("@attributes")
        private void setAttributes(Attributes attr) {
            this.latlng = new LatLng(attr.lat, attr.lon);
            this.isCity = attr.type.equals("CITY");
        }

        public LatLng getLocation() {
            return this.latlng;
        }

        // For house number H, street S, zipcode Z and city C this gives 'H S, Z C'; for a city
        // result the number and street are skipped, giving 'Z C'.
        public String getDisplayAddress() {
            StringBuilder str = new StringBuilder();
            if (!this.isCity) {
                if (hnbr != null && hnbr.length() > 0)
                    str.append(hnbr).append(" ");
                if (street != null && street.length() > 0)
                    str.append(street);
            }
            if (str.length() > 0)
                str.append(", ");
            if (zipcode != null)
                str.append(zipcode).append(" ");
            str.append(city);
            return str.toString();
        }
    }

    @JsonIgnoreProperties("@attributes")
    private static class Points {
        private Addresses addresses;
    }

    private static class Addresses {
        /**
         * A separate mapper converts the raw address node, because its shape is only known at run
         * time; it ignores unknown properties.
         */
        private static ObjectMapper mapper = new ObjectMapper();

        static {
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        private List<Address> address;

        /**
         * A single object is wrapped in a one-element list, so callers see a list in both cases.
         */
        private void setAddress(JsonNode obj) {
            if (obj.isArray()) {
                this.address = mapper.convertValue(obj, new TypeReference<List<Address>>(){});
            } else {
                Address addr = mapper.convertValue(obj, Address.class);
                this.address = new ArrayList<>();
                this.address.add(addr);
            }
        }
    }

    private Points points;
    private String error;

    public List<Address> getAddresses() {
        if (this.points == null || this.points.addresses == null || this.points.addresses.address == null) return Collections.emptyList();
        return this.points.addresses.address;
    }

    public String getError() {
        return this.error;
    }
}
