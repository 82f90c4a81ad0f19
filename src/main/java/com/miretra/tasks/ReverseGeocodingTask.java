/*
 * Looks up the street address for one map point in the background, then on the main thread adds a
 * marker titled with it and reports it to the listener. The Geocoder gets the activity's context
 * through a weak reference. If the activity is gone, no geocoder exists, the lookup throws
 * IOException or it finds nothing, the result is null and neither the map nor the listener is
 * touched.
 */
package com.miretra.tasks;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miretra.interfaces.ReverseGeocodeResultListener;
import com.miretra.utils.AddressUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Address> {

    private WeakReference<Activity> activityRef;
    private GoogleMap gMap;
    private MarkerOptions markerOptions;
    private ReverseGeocodeResultListener listener;

    public ReverseGeocodingTask(Activity activity, GoogleMap gMap, MarkerOptions markerOptions, ReverseGeocodeResultListener listener) {
        activityRef = new WeakReference<>(activity);
        this.gMap = gMap;
        this.markerOptions = markerOptions;
        this.listener = listener;
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        Geocoder geocoder = new Geocoder(activity.getBaseContext(), Locale.getDefault());

        if (!Geocoder.isPresent()) {
            Log.e("Geocoder", "Error: not Present");
        } else {
            // Only the first LatLng passed to execute is used.
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            List<Address> addressList = null;

            try {
                // Asks for at most one match, so the first element is the only candidate.
                addressList = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (addressList != null && addressList.size() > 0) {
                return addressList.get(0);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Address a) {
        if (a == null) {
            return;
        }
        String title = AddressUtils.getFormattedAddress(a);
        markerOptions.title(title);
        // showInfoWindow makes the new title visible without a tap.
        gMap.addMarker(markerOptions).showInfoWindow();
        listener.setLocationAddressResult(a, title);
    }
}
