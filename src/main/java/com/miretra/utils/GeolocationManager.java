/*
 * Tracks the device location as a single enum instance and shares it with the rest of the app. On
 * first use it picks a provider and registers a listener for updates, at most every 15 minutes or
 * 1000 m, on the main looper. Each fix is cached in the static lastActualLocation, announced
 * through EventBus and geocoded off the main thread into shared preferences. getLastLocation
 * returns either a user-chosen location kept in preferences, when the mock flag is set, or the
 * actual location. The actual location comes from the cache, then the most accurate last known
 * fix, then coordinates saved from an IP lookup. changeLocation stores a chosen address and
 * decides whether the mock flag is set.
 */
package com.miretra.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.BaseApplication;
import com.miretra.events.KeywordsLocationUpdatedEvent;
import com.miretra.events.RealLocationChangeEvent;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public enum GeolocationManager {

    INSTANCE;

    public static final String PREFS_LOCATION = "locationPreferences";
    public static final String PREF_IS_MY_LOCATION = "is_my_location";
    public static final String PREF_LATITUDE = "latitude";
    public static final String PREF_LONGITUDE = "longitude";
    public static final String PREF_PREV_LAT = "previousSearchLatitude";
    public static final String PREF_PREV_LNG = "previousSearchLongitude";
    public static final String PREF_IS_MOCK = "is_mock_location";
    public static final String PREF_DESCRIPTION = "location_description";
    public static final String PREF_FIRST_PART_ADDRESS = "first_part_address";
    public static final String PREF_SECOND_PART_ADDRESS = "second_part_address";
    /**
     * Static cache shared by the listener and getActualLocation, where null means no fix yet;
     * clearLastActualLocation resets it so the next read scans the providers again.
     */
    public static Location lastActualLocation = null;

    public static final String PREF_LAST_LOCATION_SEARCHES = "lastLocationSearches";

    public static final String PREF_SELECTED_COUNTRY = "selectedCountry";
    public static final String PREF_GEOGOOGLE_LAST_UPDATE = "geoGoogleLastUpdate";
    public static final String PREF_GEOGOOGLE_COUNTRY_CODE = "currentCountry";
    public static final String PREF_GEOGOOGLE_LOCALITY = "locality";
    public static final String PREF_GEOGOOGLE_NEIGHBORHOOD = "neighborhood";
    public static final String PREF_GEOGOOGLE_ADM_AREA_L1 = "admAreaLevel1";

    /**
     * Minimum gap between geocoded saves in saveActualLocationData: 0.5 × 3,600,000 ms = 1,800,000
     * ms, or 30 minutes.
     */
    private static final double GEOGOOGLE_REQUEST_HOURS = 0.5;

    /**
     * Preference keys for the IP-based coordinates; requestIP2Location's response writes both and
     * getIPBasedLocation uses them only when both are present.
     */
    private static final String IP_2_LOCATION_LATITUDE = "ip2location_latitude";
    private static final String IP_2_LOCATION_LONGITUDE = "ip2Location_longitude";

    /**
     * 1000 × 60 × 15 = 900,000 ms, so the listener gets at most one update every 15 minutes; the
     * distance below is in meters.
     */
    private static final int LOCATION_UPDATE_TIME = 1000 * 60 * 15;
    private static final int LOCATION_UPDATE_DISTANCE = 1000;
    public static final String ADDRESS = "address";

    /**
     * Set to true as soon as the IP request is enqueued and never set back, so this instance sends
     * the lookup at most once, whatever the outcome.
     */
    private Boolean IP2LOCATION_REQUESTED = false;

    private LocationManager locationManager;
    private LocationListener locListener;
    private String provider;
    /**
     * True only after a successful registration and false after removal; getActualLocation reads
     * it to register again.
     */
    private boolean isStarted;

    /**
     * Asks for the best enabled provider with an empty Criteria; no provider or only the passive
     * one counts as unavailable, and only the fine permission is accepted here.
     */
    public static boolean isLocationServicesAvailable() {
        boolean isLocationAvailable = false;
        String provider;

        LocationManager locationManager = (LocationManager) BaseApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        provider = locationManager.getBestProvider(new Criteria(), true);

        isLocationAvailable = !StringUtils.isEmpty(provider) && !LocationManager.PASSIVE_PROVIDER.equals(provider);

        boolean areLocationPermissionsGranted = ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return isLocationAvailable && areLocationPermissionsGranted;

    }

    /**
     * Runs once, when INSTANCE is first touched; the listener, locationManager and provider must
     * all be set before startListeningForLocationUpdates, which passes them to
     * requestLocationUpdates.
     */
    private GeolocationManager() {
        locListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(GeolocationManager.class.getSimpleName(), "onLocationChanged");
                if (location != null && locationManager != null && provider != null) {
                    // Permissions are checked again because they can be revoked while the listener
                    // is still registered; a fix that arrives with neither fine nor coarse granted
                    // is dropped.
                    if (ContextCompat.checkSelfPermission(BaseApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(BaseApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                        Log.e(GeolocationManager.class.getSimpleName(), "No se otorgo ninguno d los permisos necesarios para obtener la ultima location: ACCESS_FINE_LOCATION o ACCESS_COARSE_LOCATION.");
                        return;
                    }

                    // The cache is filled before the event is posted so that subscribers reading
                    // getActualLocation see this fix rather than an older one.
                    lastActualLocation = location;
                    EventBus.getDefault().post(new RealLocationChangeEvent());
                    // Both geocode the fix, which may ask the network, so they run off the main
                    // thread, in this order.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveActualLocationData();
                            BaseApplication.getApplication().getLoginManager().saveUserCurrentPlace();
                        }
                    });
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Changing the field does not touch the current registration; it affects only
                // later startListeningForLocationUpdates calls and the provider name given to mock
                // locations.
                GeolocationManager.this.provider = getBestProvider();
            }

            @Override
            public void onProviderDisabled(String provider) {
                GeolocationManager.this.provider = getBestProvider();
            }
        };

        locationManager = (LocationManager) BaseApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        provider = getBestProvider();
        startListeningForLocationUpdates();
    }

    /**
     * Only the fine permission counts here, while starting and stopping updates also accept
     * coarse.
     */
    private boolean areLocationPermissionsGranted() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With neither permission nothing is registered and isStarted stays false, so each
     * getActualLocation call tries to register again.
     */
    public void startListeningForLocationUpdates() {
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, locListener, Looper.getMainLooper());
            isStarted = true;
        }
    }

    private int checkSelfPermission(String permissionName) {
        return ContextCompat.checkSelfPermission(BaseApplication.getContext(), permissionName);
    }

    /**
     * Removal is also guarded by permission; with both permissions missing the listener stays
     * registered and isStarted stays true.
     */
    public void stopListeningForLocationUpdates() {
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locListener);
            isStarted = false;
        }
    }

    /**
     * Dependiendo de si la mock se encuentra activada, se retorna la mock o la ubicacion actual.
     */
    public Location getLastLocation() {
        // The mock flag is written by changeLocation, which stores the chosen coordinates with it.
        if (PreferencesManager.INSTANCE.read().getBoolean(PREF_IS_MOCK, false)) {
            return getMockLocation();
        } else {
            return getActualLocation();
        }
    }

    /**
     * Dependiendo de si tiene permisos para la ubicación actual, se retorna
     * la ubicacion actual o la ubicación basada en la IP.
     */
    @Nullable
    public Location getActualLocation() {

        // Registers again if an earlier attempt failed for lack of permission or updates were
        // stopped.
        if(!isStarted) {
            startListeningForLocationUpdates();
        }

        // Obtener ubicación solamente la primera vez que se necesite
        // ya siguiendo el observador obtenemos las demás lecturas del GPS
        // cuando se requieren
        if (GeolocationManager.lastActualLocation != null) {
            return GeolocationManager.lastActualLocation;
        }
        Location bestLocation  = null;
        List<String> providers = locationManager.getProviders(true);

        // The providers list is read before this check, but last known fixes are only asked for
        // with a location permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Iterate through all the enabled providers, keeping
            // note of the most accurate last known location.
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                // A smaller accuracy value means a smaller error radius in meters, so it wins;
                // with gps at 12 and network at 40, the gps fix is kept.
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    Log.d(getClass().getSimpleName(), "se encontró una mejor localización: " + location.toString());
                    bestLocation = location;
                }
            }
        } else {
            // Without permission the IP location is returned uncached, so each call reads
            // preferences again and may start the lookup.
            return getIPBasedLocation();
        }
        if (bestLocation != null) {
            GeolocationManager.lastActualLocation = bestLocation;
        } else {
            // This can still be null while the IP lookup is pending; the cache then stays null and
            // the next call scans the providers again.
            GeolocationManager.lastActualLocation = getIPBasedLocation();
        }
        return GeolocationManager.lastActualLocation;
    }

    public void clearLastActualLocation() {
        GeolocationManager.lastActualLocation = null;
    }

    public Location getMockLocation() {
        // Built on every call, so never null; the coordinates come back as floats from preferences
        // and default to 0,0 when unset.
        Location location = new Location(provider);
        location.setLatitude(PreferencesManager.INSTANCE.read().getFloat(PREF_LATITUDE, 0f));
        location.setLongitude(PreferencesManager.INSTANCE.read().getFloat(PREF_LONGITUDE, 0f));
        return location;
    }

    public boolean isMockLocationEnabled() {
        return PreferencesManager.INSTANCE.read().getBoolean(PREF_IS_MOCK, false) && getMockLocation() != null;
    }

    /**
     * Retorna el mejor proveedor de ubicación
     * <ul>
     * <li>le da prioridad a network</li>
     * <li>si no está habilitado toma GPS</li>
     * <li>si GPS no está habilitado toma passive</li>
     * </ul>
     */
    private String getBestProvider() {
        // Starts from network if the device has it, else the first listed provider. With the fine
        // permission, a disabled network gives gps, and a disabled choice gives passive. With
        // network and gps both disabled, the result is passive; without permission, the enabled
        // checks are skipped.
        String provider = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : locationManager.getAllProviders().get(0);
        if (areLocationPermissionsGranted()) {
            provider = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.GPS_PROVIDER : provider;
            provider = !locationManager.isProviderEnabled(provider) ? LocationManager.PASSIVE_PROVIDER : provider;
        }
        return provider;
    }

    public void requestIP2Location() {
        // Later calls only log, even if the first request failed or returned no coordinates.
        if (!IP2LOCATION_REQUESTED) {

            Log.d(getClass().getSimpleName(), "hizo el request a ip2location");

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Both keys must be present; otherwise nothing is stored and, since the flag
                    // is already set, no retry follows.
                    if (response.has("latitude") && response.has("longitude")) {
                        try {
                            // Stored as floats; commit writes synchronously, so the coordinates
                            // can be read as soon as this callback returns.
                            PreferencesManager.INSTANCE.edit()
                                    .putFloat(IP_2_LOCATION_LONGITUDE, (float) response.getDouble("longitude"))
                                    .putFloat(IP_2_LOCATION_LATITUDE, (float) response.getDouble("latitude"))
                                    .commit();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.getMessage() != null) {
                        Log.e(GeolocationManager.class.getSimpleName(), error.getMessage());
                    }
                }
            };

            (new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getIp2LocationUrl(), responseListener, errorListener)).enqueue();

            // Set right after enqueueing, before any response arrives, so calls made while the
            // request is in flight do not send duplicates.
            IP2LOCATION_REQUESTED = true;
        } else {
            Log.d(getClass().getSimpleName(), "ya fue hecha la request a ip2location");
        }
    }

    /**
     * Returns null when no coordinates are saved yet, after starting the lookup; a call made after
     * the response arrives gets the saved values.
     */
    public Location getIPBasedLocation() {
        if (PreferencesManager.INSTANCE.read().contains(IP_2_LOCATION_LATITUDE) && PreferencesManager.INSTANCE.read().contains(IP_2_LOCATION_LONGITUDE)) {
            Location location = new Location("IP");
            location.setLatitude(PreferencesManager.INSTANCE.read().getFloat(IP_2_LOCATION_LATITUDE, 0f));
            location.setLongitude(PreferencesManager.INSTANCE.read().getFloat(IP_2_LOCATION_LONGITUDE, 0f));
            return location;
        }
        requestIP2Location();
        return null;
    }

    /**
     * Returns null when the item lacks either coordinate or no location is known; a non-numeric
     * coordinate makes parseDouble throw NumberFormatException. The result is in meters and
     * measures from getLastLocation, so a chosen mock location counts.
     */
    public Float getDistanceToItemInMeters(Item item) {
        if (TextUtils.isEmpty(item.getLat()) || TextUtils.isEmpty(item.getLong())) {
            return null;
        }

        Location currentLocation = getLastLocation();

        if (currentLocation == null) {
            return null;
        }

        Location itemLocation = new Location("item");
        itemLocation.setLatitude(Double.parseDouble(item.getLat()));
        itemLocation.setLongitude(Double.parseDouble(item.getLong()));
        float distance = currentLocation.distanceTo(itemLocation);
        Log.i(getClass().getSimpleName(), "Distancia: " + distance);
        return distance;
    }

    public boolean isGPSEnabled() {
        // Checks that the device has the provider at all before asking whether it is enabled; a
        // missing provider reports false.
        return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Uses the mock location when its flag is set, else the actual location, and returns without
     * saving or posting if neither exists; getFromLocation blocks while it resolves.
     */
    public void saveSelectedCountryCode() {
        double latitude;
        double longitude;

        if (PreferencesManager.INSTANCE.read().getBoolean(PREF_IS_MOCK, false) && INSTANCE.getMockLocation() != null) {
            latitude = INSTANCE.getMockLocation().getLatitude();
            longitude = INSTANCE.getMockLocation().getLongitude();
        } else if (INSTANCE.getActualLocation() != null) {
            latitude = INSTANCE.getActualLocation().getLatitude();
            longitude = INSTANCE.getActualLocation().getLongitude();
        } else {
            return;
        }

        Geocoder gcd = new Geocoder(BaseApplication.getContext());

        try {
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            // An empty or null result leaves the stored country untouched and posts no event.
            if (!CollectionUtils.isEmpty(addresses)) {
                String countryCode = addresses.get(0).getCountryCode();
                Log.d(getClass().getSimpleName(), "Country: " + countryCode);
                PreferencesManager.INSTANCE.edit().putString(PREF_SELECTED_COUNTRY, countryCode).apply();
                EventBus.getDefault().post(new KeywordsLocationUpdatedEvent(countryCode));
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error al guardar la ubicación seleccionada: IOException");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when either coordinate is null, the geocoder finds nothing or it throws
     * IOException.
     */
    @Nullable
    public String getCountryCode(Double latitude, Double longitude) {
        String countryCode = null;
        if (latitude != null && longitude != null) {
            Geocoder gcd = new Geocoder(BaseApplication.getContext(), Locale.getDefault());

            try {
                List<Address> addresses = gcd.getFromLocation(latitude,
                        longitude, 1);

                if (addresses != null && addresses.size() > 0) {
                    countryCode = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countryCode;
    }

    public void saveActualLocationData() {
        // tiempo transcurrido en milisegundos entre la ultima actualización y la actual
        long difference = System.currentTimeMillis() - PreferencesManager.INSTANCE.read().getLong(PREF_GEOGOOGLE_LAST_UPDATE, 0);

        // With the last save 20 minutes ago, the difference is 1,200,000 ms, which is below
        // 1,800,000, so nothing happens. On the first run the stored default of 0 makes the
        // difference huge, so the save goes ahead.
        if (difference < GEOGOOGLE_REQUEST_HOURS * (60 * 60 * 1000)) {
            return;
        }

        // The same call also registers for updates again if needed.
        if (INSTANCE.getActualLocation() == null) {
            return;
        }

        Geocoder gcd = new Geocoder(BaseApplication.getContext());

        try {
            List<Address> addresses = gcd.getFromLocation(INSTANCE.getActualLocation().getLatitude(), INSTANCE.getActualLocation().getLongitude(), 1);
            if (!CollectionUtils.isEmpty(addresses)) {
                // The timestamp is written only on success, so an empty result or IOException lets
                // the next call try again at once; country, locality and sublocality come from the
                // first address and may each be null.
                PreferencesManager.INSTANCE.edit()
                        .putLong(PREF_GEOGOOGLE_LAST_UPDATE, System.currentTimeMillis())
                        .putString(PREF_GEOGOOGLE_COUNTRY_CODE, addresses.get(0).getCountryCode())
                        .putString(PREF_GEOGOOGLE_LOCALITY, addresses.get(0).getLocality())
                        .putString(PREF_GEOGOOGLE_NEIGHBORHOOD, addresses.get(0).getSubLocality())
                        .apply();
            } else {
                Log.e(getClass().getSimpleName(), "Error al guardar ubicación del usuario: ubicación vacía");
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error al guardar ubicación del usuario: IOException");
            e.printStackTrace();
        }
    }

    public void changeLocation(Address address, boolean isMyLocation){
        SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
        // The current chosen coordinates (0 if unset) are kept as the previous search before being
        // replaced.
        editor.putFloat(PREF_PREV_LAT, PreferencesManager.INSTANCE.read().getFloat(PREF_LATITUDE, 0f));
        editor.putFloat(PREF_PREV_LNG, PreferencesManager.INSTANCE.read().getFloat(PREF_LONGITUDE, 0f));

        // The new coordinates are stored in both branches below; only the mock flag and address
        // texts differ.
        editor.putFloat(PREF_LATITUDE, (float) address.getLatitude());
        editor.putFloat(PREF_LONGITUDE, (float) address.getLongitude());

        Location myCurrentLocation = getActualLocation();

        // true when there is no current location or the address differs from it
        boolean isMyCurrentLocation = myCurrentLocation == null ||
                (address.hasLatitude() && Float.compare((float) address.getLatitude(), (float) myCurrentLocation.getLatitude()) != 0) ||
                (address.hasLongitude() && Float.compare((float) address.getLongitude(), (float) myCurrentLocation.getLongitude()) != 0);
        // Coordinates are compared as floats, so differences smaller than float precision count as
        // equal, and an axis the address lacks counts as matching. With current 10.5,-66.9 and the
        // same address, the flag is cleared; at 10.6 it is set unless isMyLocation is true.
        if (isMyLocation || !isMyCurrentLocation) {
            Log.d(getClass().getSimpleName(), "PREF_IS_MOCK, false");
            editor.putBoolean(PREF_IS_MOCK, false);
            editor.putString(PREF_DESCRIPTION, "");
            editor.remove(PREF_FIRST_PART_ADDRESS);
            editor.remove(PREF_SECOND_PART_ADDRESS);
            editor.remove(PREF_IS_MY_LOCATION);
        } else {
            editor.putBoolean(PREF_IS_MOCK, true);
            editor.putString(PREF_DESCRIPTION, AddressUtils.getFormattedAddress(address));
            editor.putString(PREF_FIRST_PART_ADDRESS, AddressUtils.getFirstText(address));
            editor.putString(PREF_SECOND_PART_ADDRESS, AddressUtils.getSecondText(address));
            editor.putBoolean(PREF_IS_MY_LOCATION, false);
            Log.d(getClass().getSimpleName(), "PREF_IS_MOCK, true");
        }

        // All edits, including the previous coordinates, are written together in one asynchronous
        // batch.
        editor.apply();
    }
}
