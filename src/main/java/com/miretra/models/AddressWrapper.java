/*
 * Serializable copy of an android.location.Address that keeps the coordinates and the name parts
 * from street number up to country. The constructor copies those nine values, and toAddress
 * rebuilds a new Address from them. Other Address data, such as postal code, feature name or
 * address lines, is not kept and does not survive the round trip.
 */
package com.miretra.models;

import android.location.Address;

import java.io.Serializable;
import java.util.Locale;

public class AddressWrapper implements Serializable {
    /**
     * Stored boxed, but the constructor fills it from the primitive double returned by
     * getLatitude, so it is non-null whenever it is built from an Address.
     */
    private Double latitude;

    private Double longitude;

    private String thoroughfare;

    private String subThoroughfare;

    private String subLocality;

    private String locality;

    private String subAdminArea;

    private String adminArea;

    private String countryName;

    //<editor-fold desc="Constructors">
    public AddressWrapper(Address address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();

        this.thoroughfare = address.getThoroughfare();
        this.subThoroughfare = address.getSubThoroughfare();
        this.subLocality = address.getSubLocality();

        this.locality = address.getLocality();
        this.subAdminArea = address.getSubAdminArea();
        this.adminArea = address.getAdminArea();

        this.countryName = address.getCountryName();
    }
    //</editor-fold>

    public Address toAddress() {
        // The rebuilt Address uses the device's current default locale, not the locale of the
        // Address that was wrapped.
        Address address = new Address(Locale.getDefault());

        address.setLatitude(this.latitude);
        address.setLongitude(this.longitude);

        address.setThoroughfare(this.thoroughfare);
        address.setSubThoroughfare(this.subThoroughfare);
        address.setSubLocality(this.subLocality);

        address.setLocality(this.locality);
        address.setSubAdminArea(this.subAdminArea);
        address.setAdminArea(this.adminArea);

        address.setCountryName(this.countryName);

        return address;
    }
}
