/*
 * Builds display text from an android Address. Two methods join the non-empty parts from street
 * down to region, one of them adding the country, with ", " between parts. The other two methods
 * each pick one part, with fallbacks. getElement splits such a joined string back apart on the
 * same separator.
 */
package com.miretra.utils;

import android.location.Address;

public class AddressUtils {

    public static String getAddressWithoutCountry(Address address) {
        String street = address.getThoroughfare();
        String streetNumber = address.getSubThoroughfare();
        String district = address.getSubLocality();
        String city = address.getLocality();
        String county = address.getSubAdminArea();
        String region = address.getAdminArea();

        StringBuilder fullAddressBuilder = new StringBuilder();

        // The street is only shown when both its name and number exist, so a street without a
        // number is dropped.
        if (!StringUtils.isEmpty(street) && !StringUtils.isEmpty(streetNumber)) {
            fullAddressBuilder.append(street).append(" ").append(streetNumber).append(", ");
        }

        if (!StringUtils.isEmpty(district)) {
            fullAddressBuilder.append(district).append(", ");
        }

        if (!StringUtils.isEmpty(city)) {
            fullAddressBuilder.append(city).append(", ");
        }

        if (!StringUtils.isEmpty(county)) {
            fullAddressBuilder.append(county).append(", ");
        }

        if (!StringUtils.isEmpty(region)) {
            fullAddressBuilder.append(region).append(", ");
        }

        String fullAddress = fullAddressBuilder.toString();
        // Each appended part ends with ", ", so the last comma is always that trailing separator.
        // For example, "Main 5, Springfield, " becomes "Main 5, Springfield".
        int lastComma = fullAddress.lastIndexOf(",");

        // With no parts the builder is empty and "" is returned, which avoids substring(0, -1).
        return !StringUtils.isEmpty(fullAddress) ? fullAddress.substring(0, lastComma) : fullAddress;
    }

    public static String getFormattedAddress(Address address) {

        String street = address.getThoroughfare();
        String streetNumber = address.getSubThoroughfare();
        String district = address.getSubLocality();
        String city = address.getLocality();
        String county = address.getSubAdminArea();
        String region = address.getAdminArea();
        String country = address.getCountryName();

        StringBuilder fullAddressBuilder = new StringBuilder();

        if (!StringUtils.isEmpty(street) && !StringUtils.isEmpty(streetNumber)) {
            fullAddressBuilder.append(street).append(" ").append(streetNumber).append(", ");
        }

        if (!StringUtils.isEmpty(district)) {
            fullAddressBuilder.append(district).append(", ");
        }

        if (!StringUtils.isEmpty(city)) {
            fullAddressBuilder.append(city).append(", ");
        }

        if (!StringUtils.isEmpty(county)) {
            fullAddressBuilder.append(county).append(", ");
        }

        if (!StringUtils.isEmpty(region)) {
            fullAddressBuilder.append(region).append(", ");
        }

        // The country ends the string with no separator. Without it, the trailing ", " is cut by
        // trimming two characters, but only if something was appended.
        if (!StringUtils.isEmpty(country)) {
            fullAddressBuilder.append(country);
        } else if (fullAddressBuilder.length() > 0) {
            fullAddressBuilder.setLength(fullAddressBuilder.length() - 2);
        }

        return fullAddressBuilder.toString();
    }

    public static String getElement(String locationString, int index) {
        // The index counts from 0 over ", "-separated pieces. An index past the last piece throws
        // ArrayIndexOutOfBoundsException.
        return locationString.split(", ")[index];
    }

    /**
     * Returns the most specific of district, city, county and region. Otherwise it returns the
     * country, which may be null.
     */
    public static String getFirstText(Address address) {

        String district = address.getSubLocality();
        String city = address.getLocality();
        String county = address.getSubAdminArea();
        String region = address.getAdminArea();
        String country = address.getCountryName();

        if (!StringUtils.isEmpty(district)) {
            return district;
        }

        if (!StringUtils.isEmpty(city)) {
            return city;
        }

        if (!StringUtils.isEmpty(county)) {
            return county;
        }

        if (!StringUtils.isEmpty(region)) {
            return region;
        }

        return country;
    }

    /**
     * Returns street plus number, or the street alone, or "" when there is no street.
     */
    public static String getSecondText(Address address) {

        String street = address.getThoroughfare();
        String streetNumber = address.getSubThoroughfare();

        if (!StringUtils.isEmpty(street) && !StringUtils.isEmpty(streetNumber)) {
            return street + " " + streetNumber;
        }

        if (!StringUtils.isEmpty(street)) {
            return street;
        }

        return "";
    }
}
