/*
 * Receives a reverse-geocoded Address together with a name for that location.
 */
package com.miretra.interfaces;

import android.location.Address;

public interface ReverseGeocodeResultListener {
    void setLocationAddressResult(Address address, String locationName);
}
