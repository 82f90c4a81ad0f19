/*
 * Holds a delivery address as seven strings filled in through setters, and builds its display
 * lines by pairing fields through one join helper that drops whichever half is empty.
 */
package com.miretra.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A postal address of the user, for deliveries.
 */
public class Address implements Serializable {

    private String name;
    private String surname;
    private String street;
    private String suitApartment;
    private String city;
    private String state;
    private String zipCode;

    /**
     * Every field starts null, and a null half never shows up in the combined getters as the text
     * "null".
     */
    public Address() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSuitApartment(String suitApartment) {
        this.suitApartment = suitApartment;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * "Name Surname", leaving out whichever part is empty.
     */
    public String getCompleteName() {
        return join(" ", name, surname);
    }

    /**
     * "Street, Suite", leaving out an empty suite or apartment.
     */
    public String getCompleteAddress() {
        return join(", ", street, suitApartment);
    }

    /**
     * "City, State".
     */
    public String getCityState() {
        return join(", ", city, state);
    }

    private static String join(String separator, String first, String second) {
        // An empty or null first part yields the second part alone, or "" when that is null too,
        // so join(", ", null, null) gives "".
        if (TextUtils.isEmpty(first)) {
            return second == null ? "" : second;
        }
        // Here first has text: ("Main St", null) gives "Main St", while ("Ana", "Li") with " "
        // gives "Ana Li".
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + separator + second;
    }
}
