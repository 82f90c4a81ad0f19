/*
 * Reverse-geocodes one Location into a single readable address line and returns it through a
 * ResultReceiver. Callers enqueue an Intent with the Location under "location" and the receiver
 * under "receiver". onHandleWork asks the platform Geocoder for at most one address, then replies
 * with code 0 and the joined text, or with code 1 and "error" when the lookup fails or finds
 * nothing. The receiver field is set per job, so deliverResultToReceiver only works after
 * onHandleWork has stored it.
 */
package com.miretra.services;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends JobIntentService {
    private final String TAG = "FetchAddressService";
    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver receiver;
    /**
     * Every request uses this same id, which JobIntentService expects for all work sent to one
     * service class.
     */
    public static final int JOB_ID = 1;

    /**
     * Convenience method to enqueue work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // A null context is dropped silently, so no result ever reaches that caller's receiver.
        if(context != null) {
            enqueueWork(context, FetchAddressIntentService.class, JOB_ID, intent);
        }
    }


    /** Este método siempre se ejecuta fuera del hilo principal. */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        Location location = intent.getParcelableExtra("location");
        receiver = intent.getParcelableExtra("receiver");
        List<Address> addresses = null;
        try {
            // On either exception below, addresses stays null, so the code further down sends the
            // error reply.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) { // Catch network or other I/O problems
            Log.e(TAG, "Service not available", ioException);
        } catch (IllegalArgumentException illegalArgumentException) { // Catch invalid latitude or longitude values
            Log.e(TAG, "Invalid lat long. Latitude = " + location.getLatitude() +", Longitude = " + location.getLongitude(), illegalArgumentException
            );
        }

        if(addresses == null || addresses.size() == 0) {
            Log.e(TAG, "Empty address");
            deliverResultToReceiver(1, "error");
        } else {
            Log.i(TAG, "Address found");
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            if(!TextUtils.isEmpty(address.getThoroughfare())) {
                addressFragments.add(address.getThoroughfare());
            }
            // Locality wins over the sub-admin area, so at most one of them appears; a street, no
            // locality, a county, a state and a country give "street, county, state, country".
            if(!TextUtils.isEmpty(address.getLocality())) {
                addressFragments.add(address.getLocality());
            } else if(!TextUtils.isEmpty(address.getSubAdminArea())) {
                addressFragments.add(address.getSubAdminArea());
            }
            if(!TextUtils.isEmpty(address.getAdminArea())) {
                addressFragments.add(address.getAdminArea());
            }
            if(!TextUtils.isEmpty(address.getCountryName())) {
                addressFragments.add(address.getCountryName());
            }
            // Empty fields are skipped, so an address with no usable fields still replies with
            // code 0 and an empty string.
            deliverResultToReceiver(0, TextUtils.join(", ", addressFragments));
        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("result", message);
        receiver.send(resultCode, bundle);
    }
}
