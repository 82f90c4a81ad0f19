/*
 * Stands in for Android's Geocoder under Robolectric and answers from a fixed table of four
 * places. A reverse lookup measures the great-circle distance from the position to each place and
 * keeps those under 30 km. A name lookup keeps each place whose name appears in the query,
 * ignoring case. Results follow the table order and stop at maxResults. Both listener forms call
 * back at once, before returning, on the calling thread.
 */
package com.miretra.jobs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service for tests (Robolectric's own answers nothing to the geocoders the
 * app creates): a few places it knows by name and position. A position within 30 km of a place
 * gives that place's address; a name containing a place's name gives that place.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    /**
     * The places lie roughly 100 km or more apart (Coimbra–Porto about 108 km, Lisbon–Coimbra
     * about 175 km), so a position matches at most one place.
     */
    private static final double NEAR_METERS = 30000;

    /** name, street, locality, admin area, country, country code, latitude, longitude */
    private static final Object[][] PLACES = {
            {"Lisbon", "Rua Augusta", "Lisboa", "Lisboa", "Portugal", "PT", 38.7223, -9.1393},
            {"Porto", "Rua de Santa Catarina", "Porto", "Porto", "Portugal", "PT", 41.1579, -8.6291},
            {"Coimbra", "Rua Ferreira Borges", "Coimbra", "Coimbra", "Portugal", "PT", 40.2033, -8.4103},
            {"Madrid", "Gran Via", "Madrid", "Comunidad de Madrid", "Spain", "ES", 40.4168, -3.7038},
    };

    /**
     * Reports a geocoder as available, so checks for one pass.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            // A maxResults of zero or less gives an empty list; the row's last two entries are
            // unboxed as latitude and longitude.
            if (found.size() < maxResults && distance(latitude, longitude, (Double) place[6], (Double) place[7]) < NEAR_METERS) {
                found.add(address(place));
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        // The listener gets the answer synchronously, inside this call.
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            // Matching is a case-insensitive substring test: "Lisbon, Portugal" finds Lisbon, but
            // "Lisboa" finds nothing because the table's name is "Lisbon". Locale.ROOT keeps
            // lowercasing the same in every default locale.
            if (found.size() < maxResults && locationName.toLowerCase(Locale.ROOT).contains(((String) place[0]).toLowerCase(Locale.ROOT))) {
                found.add(address(place));
            }
        }
        listener.onGeocode(found);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        // The bounding box is ignored; only the name decides.
        getFromLocationName(locationName, maxResults, listener);
    }

    private static Address address(Object[] place) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName((String) place[0]);
        address.setThoroughfare((String) place[1]);
        // For Lisbon the single address line reads "Rua Augusta, Lisboa".
        address.setAddressLine(0, place[1] + ", " + place[2]);
        address.setLocality((String) place[2]);
        address.setAdminArea((String) place[3]);
        address.setCountryName((String) place[4]);
        address.setCountryCode((String) place[5]);
        address.setLatitude((Double) place[6]);
        address.setLongitude((Double) place[7]);
        return address;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Haversine formula on a sphere with a 6371 km radius; the result is in metres, to compare
        // with NEAR_METERS.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
