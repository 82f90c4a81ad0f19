/*
 * Stands in for the platform Geocoder in tests, answering lookups from a static map of places that
 * tests fill through addPlace before the app queries it. The map is shared by every Geocoder
 * instance. A name lookup needs an exact name match, and a position lookup returns the nearest
 * known place. Each lookup returns at most one address, whatever maxResults asks for.
 */
package com.miretra.jobs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's geocoder for the tests: it knows the places a test gives it, by name, and answers
 * the nearest of them for a position.
 */
@Implements(Geocoder.class)
public class PlacesGeocoderShadow {

    /**
     * Insertion-ordered, so the position lookup scans places in the order they were added; adding
     * the same name again replaces the earlier address.
     */
    private static final Map<String, Address> PLACES = new LinkedHashMap<>();

    /** Makes the geocoder know a place (a city of a country) at a position. */
    static void addPlace(String name, String city, String countryCode, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(city);
        address.setCountryCode(countryCode);
        address.setAddressLine(0, name);
        PLACES.put(name, address);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports the geocoder as available, so app code that checks before geocoding goes on to
        // call the lookups below.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address address = PLACES.get(locationName);
        // An unknown name or a maxResults of zero or less gives an empty list, never null.
        if (address != null && maxResults > 0) {
            found.add(address);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        for (Address address : PLACES.values()) {
            // The strict less-than keeps the earlier-added place when two are equally far away.
            if (nearest == null || distance(address, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = address;
            }
        }
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }

    private static double distance(Address address, double latitude, double longitude) {
        // Straight-line distance in plain degrees, with no scaling for latitude. For example, a
        // place at 38.75, -9.10 queried from 38.72, -9.14 gives hypot(0.03, 0.04) = 0.05.
        return Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
    }
}
