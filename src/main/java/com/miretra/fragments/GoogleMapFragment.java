/*
 * Shows one place on a map. It reads the coordinates from the fragment arguments and marks them
 * with a pin, or with a 5000 m circle when the item's user has the hide-location flag set to 1. It
 * then sets the zoom from the distance to the device's last known location. A location client
 * built in onCreate connects in onStart and disconnects in onStop, and onConnected and the
 * permission result fill mLastLocation. onCreateView fills an optional text bubble from the
 * serialized Item and requests the map asynchronously. All map work happens in onMapReady, which
 * stores gMap for the visibility helpers and wires the show-my-location button.
 */
package com.miretra.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.miretra.R;
import com.miretra.models.Item;
import com.miretra.utils.GeolocationManager;

public class GoogleMapFragment
        extends Fragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Kept as a field so the button listener, created later inside the map callback, can look up
     * its view.
     */
    private View rootView;

    /**
     * The same request code is sent from onConnected and from the button, and it is matched in
     * onRequestPermissionsResult.
     */
    private static final int REQ_ACCESS_FINE_LOCATION = 456;
    private static final float MAP_FINAL_ZOOM = 15f;
    /**
     * Radius in meters of the area that must be on screen around an exact pin when framing; hidden
     * locations use 5000 instead.
     */
    private static final int MAP_CIRCLE_RADIUS = 120;
    private static final int MARKER_WIDTH_DP = 120;
    private static final int MARKER_HEIGHT_DP = 120;

    /**
     * Boxed and null until getLatLong runs; the camera code unboxes them, so setMarker (which
     * calls getLatLong) must run before any LatLng is built from them.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Last known device position; stays null when unknown, which keeps the default zoom and makes
     * the button do nothing.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only once the map is ready and cleared in onDestroyView; both isLocationVisible
     * overloads dereference it.
     */
    private GoogleMap gMap;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds one client per fragment instance; the client is reused across start/stop cycles.
        if (mGoogleApiClient == null) {
            //CONFIGURA GOOGLE API CLIENT
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onStart() {
        // Connecting is asynchronous; the result arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with connect in onStart, so the client is connected only while the fragment is
        // started.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_googlemap, container, false);
        // The item is optional; without it the bubble stays as the layout defines it and the hide
        // flag defaults to 0, which draws a pin.
        Item item = (Item) getArguments().getSerializable("item");
        if (item != null) {
            View bubbleLayout = rootView.findViewById(R.id.bubble_map_layout);
            TextView locationText = rootView.findViewById(R.id.location_text_map);

            String locationName = item.getLocationName();
            String distance = item.getFormattedDistanceToMe();

            // With both name and distance the text reads, for example, "Park (2 km)". With only a
            // distance, the string resource's ":1 " placeholder is removed and ":2" is replaced by
            // the distance. With no distance, the bubble is left untouched even when a name
            // exists.
            if(!locationName.isEmpty() && !distance.isEmpty()){
                locationText.setText(locationName + " (" + distance + ")");
                bubbleLayout.setVisibility(View.VISIBLE);
            }else if (!distance.isEmpty()){
                locationText.setText(getString(R.string.MRH6O0)
                        .replace(":1 ", "")
                        .replace(":2", distance));

                bubbleLayout.setVisibility(View.VISIBLE);
            }
        }

        // The map is a child fragment declared in this layout, so it is found through the child
        // fragment manager.
        SupportMapFragment mMapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.google_map_container_fragment);

        mMapFragment.getMapAsync(new OnMapReadyCallback() {           //CONFIGURA MAPA
            @Override
            public void onMapReady(GoogleMap googleMap) {

                Log.d(GoogleMapFragment.class.getSimpleName(), "Mapa listo, configurando...");

                if (googleMap == null) {
                    Log.e(GoogleMapFragment.class.getSimpleName(), "ERROR");
                } else {
                    // Stored so that the click listener's visibility checks can read the map's
                    // current projection.
                    gMap = googleMap;

                    //PERMISOS DINAMICOS ANDROID
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        gMap.setMyLocationEnabled(true);

                    // OBTIENE LA ULTIMA UBICACION CONOCIDA
                    mLastLocation = GeolocationManager.INSTANCE.getActualLocation();

                    //CONFIGURA LOS MARCADORES EN EL MAPA
                    setMarker(googleMap, item != null ? item.getUser().getHideLocation() : 0);

                    //CONFIGURACI0N DE ZOOM EN EL MAPA
                    float zoom = MAP_FINAL_ZOOM;
                    // latitude and longitude were filled by setMarker just above. For example, a
                    // distance of 3000 m gives a zoom of 13.5, and with no known location the zoom
                    // stays 15.
                    if (mLastLocation != null) {
                        Location loc = new Location("gps");
                        loc.setLatitude(latitude);
                        loc.setLongitude(longitude);

                        float distance = mLastLocation.distanceTo(loc);
                        zoom = getZoom(distance);
                    }

                    // Centres on the destination, not on the device.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));

                    //CONFIGURO LA UI DEL MAPA
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                            getContext(), R.raw.style_json));
                }

                // Runs even when googleMap was null, so it repeats the child fragment lookup
                // instead of relying on gMap.
                setZoomControls((SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.google_map_container_fragment));

                rootView.findViewById(R.id.btn_show_my_location).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //PERMISOS DINAMICOS ANDROID
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Otherwise, ask user for permission
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_ACCESS_FINE_LOCATION);
                            // Returns after asking; this click does no framing, and a later click
                            // is needed once permission is granted.
                            return;
                        }

                        // Falls back to the fused provider, accepting either coarse or fine
                        // permission; a null result makes the click a no-op.
                        if (mLastLocation == null) {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        }

                        if (mLastLocation != null) {
                            LatLng myLocation = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                            LatLng dstLocation = new LatLng(latitude, longitude);
                            // Uses the same radius as the drawn shape: 5000 m for a hidden
                            // location, otherwise 120 m around the pin.
                            float circleRadius = (item != null && item.getUser().getHideLocation() == 1) ? 5000f : MAP_CIRCLE_RADIUS;

                            // The camera moves only when the device point or the whole destination
                            // area is off screen; if both are visible it stays put.
                            if (!(isLocationVisible(myLocation) && isLocationVisible(dstLocation, circleRadius))) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(myLocation);
                                // The destination is represented by the two corners of the square
                                // around its circle, so the whole circle fits inside the bounds.
                                builder.include(circleToBounds(dstLocation, circleRadius).northeast);
                                builder.include(circleToBounds(dstLocation, circleRadius).southwest);
                                LatLngBounds bounds = builder.build();

                                // 120 * 2 = 240, passed as the padding on every side of the
                                // bounds.
                                int padding = MARKER_HEIGHT_DP * 2;
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                                // Any exception from the camera animation is printed, so the click
                                // does not crash the app.
                                try {
                                    googleMap.animateCamera(cu);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Looks up a child of the map view by a fixed id. If that view exists with RelativeLayout
     * params, it is pinned to the top-left corner with 10 dp margins; otherwise nothing changes.
     */
    private void setZoomControls(SupportMapFragment mMapFragment) {
        View zoomControls = mMapFragment.getView().findViewById(1);
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

            //POSICIONO LOS ZOOM CONTROLS A LA IZQUIERDA DEL MAPA
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            //LE DOY UN PEQUEÑO MARGEN
            int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
            layoutParams.setMargins(margins, margins, margins, margins);
        }
    }

    /**
     * Tests a single point against the bounds currently on screen.
     */
    private boolean isLocationVisible(LatLng literLatLng) {
        return gMap.getProjection().getVisibleRegion().latLngBounds.contains(literLatLng);
    }

    /**
     * True only when both the north-east and south-west corners of the circle's bounding square
     * are on screen, which means the whole circle is visible.
     */
    private boolean isLocationVisible(LatLng literLatLng, float circleRadio) {
        LatLngBounds mapVisibleRegion = gMap.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds dstBounds = circleToBounds(literLatLng, circleRadio);

        return mapVisibleRegion.contains(dstBounds.northeast) &&
                mapVisibleRegion.contains(dstBounds.southwest);
    }

    /**
     * gMap can still be null here if the permission result arrives before the map is ready, hence
     * the null check.
     */
    private void markMyLocation(@Nullable GoogleMap map) {  // FUNCION PARA CHEQUEAR SI LA APP TIENE PERMISOS PARA VER LA UBICACION DEL USUARIO
        //PERMISOS DINAMICOS EN ANDROID
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (map != null) map.setMyLocationEnabled(true);
        }
    }

    /**
     * Draws a 120 m circle at the argument coordinates, plus a fully transparent marker whose info
     * window is anchored at its bottom centre and opened at once; an OutOfMemoryError while adding
     * the marker is only printed.
     */
    private void setCircleWithTitle(GoogleMap googleMap) { // SETEO EL CIRCULO DE HIDE LOCATION EN EL MAPA

        getLatLong(getArguments(), googleMap);

        CircleOptions rytosBg = new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(120)
                .strokeColor(Color.WHITE)
                .strokeWidth(2)
                .fillColor(R.color.hide_bubble_color);

        googleMap.addCircle(rytosBg);

        try {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .alpha(0));
            marker.setInfoWindowAnchor(0.5f, 1f);
            marker.showInfoWindow();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Offsets the centre by radius times the square root of 2 toward the south-west (225°) and the
     * north-east (45°), giving the corners of the square that encloses the circle. For a radius of
     * 120 m each corner lies about 169.7 m away.
     */
    private LatLngBounds circleToBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45.0);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * A hide flag of exactly 1 draws a 5000 m translucent circle instead of revealing the exact
     * point; any other value draws an azure pin.
     */
    private void setMarker(GoogleMap googleMap, final int hideLocation) {

        // Must run first because the shapes below read latitude and longitude.
        getLatLong(getArguments(), googleMap); // OBTIENE LA LATITUD Y LONGITUD DEL BUNDLE

        if (hideLocation != 1) {
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        } else {
            LatLng mapMiretra = new LatLng(latitude, longitude);
            googleMap.addCircle(new CircleOptions()
                    .center(mapMiretra)
                    .radius(5000) // in meters
                    .strokeColor(Color.WHITE)
                    .strokeWidth(2)
                    .fillColor(0x5014a2d6)
                    .visible(true));
        }
    }

    /**
     * Also turns on the my-location layer when fine permission is granted. The "lat" and "long"
     * values are parsed as strings: a missing or empty value becomes 0.0, and non-numeric text
     * makes parseDouble throw NumberFormatException. Without arguments, previous values are kept
     * or default to 0.
     */
    private void getLatLong(Bundle args, GoogleMap googleMap) { // SE OBTIENE LA LATITUD Y LONGITUD DEL BUNDLE

        if (args != null) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

            // Logs the raw bundle values, which may be null before the defaults are applied.
            Log.d(this.getClass().getSimpleName(), "lat " + args.getString("lat"));
            Log.d(this.getClass().getSimpleName(), "long " + args.getString("long"));

            String lat = getBundleString(args, "lat", "0");
            latitude = Double.parseDouble(!lat.isEmpty() ? lat : "0");
            String lon = getBundleString(args, "long", "0");
            longitude = Double.parseDouble(!lon.isEmpty() ? lon : "0");
        } else {
            if (latitude == null) latitude = 0d;
            if (longitude == null) longitude = 0d;
        }
    }

    /**
     * Returns def only when the key is missing or maps to null; an empty string is returned as is,
     * which is why the caller also checks isEmpty.
     */
    public String getBundleString(Bundle bundle, String key, String def) {
        String value = bundle.getString(key);
        if (value == null) return def;
        return value;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is ever requested, so grantResults[0] is its result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Check if the requestCode is the same that we sent
        if (requestCode == REQ_ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Permission grated by the user
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Enables the device dot once access is granted; the camera is not moved here.
            markMyLocation(gMap);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the markers and circles and drops the map reference so that no helper works on a
        // map whose view is gone.
        if (gMap != null) {
            gMap.clear();
            gMap = null;
        }
        super.onDestroyView();
    }

    /**
     * On M and later, if neither location permission is granted, this requests fine access and
     * returns with mLastLocation unchanged. Below M the check is skipped. The last known location
     * read here may still be null.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        //PERMISOS DINAMICOS ANDROID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Otherwise, ask user for permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_ACCESS_FINE_LOCATION);
            return;
        }

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(getClass().getSimpleName(), "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(getClass().getSimpleName(), "onConnectionFailed - result: " + connectionResult);
    }

    /**
     * Thresholds are in meters and use strict less-than, so exactly 2000 m gives 13.5 and 7500 m
     * gives 12.7; any distance of 50 km or more gives 11.35.
     */
    private float getZoom(float distance) { // FUNCION QUE SEGUN LA DISTANCIA A LA QUE SE ENCUENTRA DEL LUGAR DEVULEVE UN FLOAT PARA LLAMAR CAMERAUPDATE() Y PODER HACER ZOOM EN EL MAPA
        if (distance < 2000) {
            return 15.3f;
        } else if (distance < 5000) {
            return 13.5f;
        } else if (distance < 10000) {
            return 12.7f;
        } else if (distance < 50000) {
            return 11.66f;
        } else {
            return 11.35f;
        }
    }
}
