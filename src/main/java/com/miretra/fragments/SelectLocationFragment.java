/*
 * Lets the user pick a location on a Google map by tapping the map, pressing the current-location
 * button, or choosing an autocomplete suggestion for text typed in the search field.
 * onActivityCreated attaches a map fragment, and once the map is ready initialize wires the
 * listeners and centers on a starting point. Every selection goes through setLocationOnMap and
 * setMarker. setMarker clears the previous result and starts a ReverseGeocodingTask, which reports
 * back through setLocationAddressResult. The apply button returns the geocoded address as JSON in
 * the activity result and records it in a recent-locations list kept in preferences.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.activities.TrackedActivity;
import com.miretra.adapters.LocationsAutocompleteAdapter;
import com.miretra.base.R;
import com.miretra.interfaces.ReverseGeocodeResultListener;
import com.miretra.models.AddressWrapper;
import com.miretra.tasks.ReverseGeocodingTask;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.UnitConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment passes itself to each ReverseGeocodingTask as the listener, so geocoding results
 * arrive in setLocationAddressResult.
 */
public class SelectLocationFragment extends Fragment implements ReverseGeocodeResultListener {
    private final String TAG = "selectLocation";
    /**
     * Request code checked in onRequestPermissionsResult: a grant re-runs initialize, and a
     * refusal finishes the host activity.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 121;
    /**
     * Rebuilt on every selection and handed to the geocoding task together with the map.
     */
    private MarkerOptions markerOptions;
    private SupportMapFragment fragment;
    private GoogleMap gMap;
    private View rootView;
    /**
     * Null until the geocoding callback delivers an address, and reset to null by setMarker
     * whenever a new point is chosen.
     */
    private Address resultAddress;
    private RecyclerView mLocationsAutocompleteList;
    private EditText mLocationEditText;
    private ImageView mEraseIcon;
    /**
     * Chooses the search hint and which preference key holds the recent-locations list.
     */
    private boolean isFromPostAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes while its views are
        // recreated, which is why onDestroyView nulls the view and map references.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_select_location, container, false);
        setToolbar();
        mLocationsAutocompleteList = rootView.findViewById(R.id.list_locations_autocomplete);
        mLocationEditText = rootView.findViewById(R.id.edit_text_location);
        mEraseIcon = rootView.findViewById(R.id.location_erase_icon);
        // Only the presence of the "fromPostAd" argument key matters; its value is never read.
        isFromPostAd = getArguments() != null && getArguments().containsKey("fromPostAd");
        if (isFromPostAd) mLocationEditText.setHint(R.string.MMG01E);
        return rootView;
    }

    private void setToolbar() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((TrackedActivity) getActivity()).setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.M575TB));
        View filters = toolbar.findViewById(R.id.return_to_filters);
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's return control uses the activity's normal back handling instead of
                // finishing it directly.
                getActivity().onBackPressed();
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks for an existing map fragment in the child manager first, so a restored one is
        // reused rather than stacked under a second instance.
        FragmentManager fm = getChildFragmentManager();
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.google_map_container_fragment);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.google_map_container_fragment, fragment).commit();
        }
        initialize();
    }

    private void initialize() {
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null) {
                    Log.e(TAG, "ERROR");
                    return;
                } else {
                    gMap = googleMap;
                   // gMap must be assigned before this call, because initLocation can reach
                   // setMarker, which draws on the map.
                   initLocation();
                    setListeners();
                    setupLocationAutocompleteList();
                    setEditText();
                    setEraseIcon();
                }
            }
        });
    }

    private void setupLocationAutocompleteList() {
        // Anonymous subclass so that tapping a suggestion feeds the chosen address into the same
        // selection path the map uses.
        LocationsAutocompleteAdapter adapter = new LocationsAutocompleteAdapter(getActivity()) {
            @Override
            protected void onItemClick(Address address, String formattedAddress) {
                onLocationSelectedOnText(address, formattedAddress);
            }
        };
        mLocationsAutocompleteList.setAdapter(adapter);
        mLocationsAutocompleteList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void onLocationSelectedOnText(Address address, String formattedAddress) {
        ((TrackedActivity) getActivity()).hideKeyboard();
        // setText fires onTextChanged, which makes the suggestion list visible and filters again;
        // the list is hidden on the next line to undo that.
        mLocationEditText.setText(formattedAddress);
        setLocationOnMap(new LatLng(address.getLatitude(), address.getLongitude()));
        mLocationsAutocompleteList.setVisibility(View.GONE);
    }

    private void onLocationSelectedOnMap(LatLng location) {
        setLocationOnMap(location);
    }

    private void setLocationOnMap(LatLng location) {
        // Zoom level 13 is applied on every selection, whatever the user's current zoom.
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 13));
        setMarker(location);
    }

    private void setEditText() {
        mLocationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                String inputText = String.valueOf(chars);
                // Empty text hides the suggestions and the erase icon and puts the search icon
                // back at the start of the field; any other text shows both and refilters the
                // adapter.
                if (StringUtils.isEmpty(inputText)) {
                    mLocationsAutocompleteList.setVisibility(View.GONE);
                    mEraseIcon.setVisibility(View.GONE);
                    showHintSearchIcon(true);
                } else {
                    mLocationsAutocompleteList.setVisibility(View.VISIBLE);
                    mEraseIcon.setVisibility(View.VISIBLE);
                    showHintSearchIcon(false);
                    ((LocationsAutocompleteAdapter) mLocationsAutocompleteList.getAdapter()).getFilter()
                            .filter(chars);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void showHintSearchIcon(boolean shouldBeShown) {
        // A fresh tinted drawable is built even when it is about to be discarded for the hide
        // case.
        Drawable icon = getHintSearchIcon();
        if (!shouldBeShown) {
            icon = null;
        }
        mLocationEditText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    private Drawable getHintSearchIcon() {
        // Wrapping lets the tint apply through DrawableCompat on all API levels; SRC_ATOP keeps
        // the icon's shape and replaces its color with light gray.
        final Drawable searchIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(),
                R.drawable.ic_action_search_light_gray));
        DrawableCompat.setTint(searchIcon, ContextCompat.getColor(getContext(),
                R.color.light_gray));
        DrawableCompat.setTintMode(searchIcon, PorterDuff.Mode.SRC_ATOP);
        return searchIcon;
    }

    private void setEraseIcon() {
        mEraseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through onTextChanged with an empty string, which hides
                // the list and this icon.
                mLocationEditText.setText("");
            }
        });
    }

    /**
     * Keeps at most five addresses, newest first, deduplicated by exact coordinates. For example,
     * saving C into [A,B,C,D,E] removes C, leaving four, so nothing is dropped and the result is
     * [C,A,B,D,E]. Saving a new F into [A,B,C,D,E] drops E and gives [F,A,B,C,D].
     */
    private void saveSearch(Address address) {
        // Copied into a LinkedList because getRecentLocations can return an immutable empty list,
        // and removeLast and addFirst are needed.
        LinkedList<Address> recentAddresses = new LinkedList<>(getRecentLocations());
        remove(recentAddresses, address);
        if (recentAddresses.size() >= 5) {
            recentAddresses.removeLast();
        }
        recentAddresses.addFirst(address);
        List<AddressWrapper> entities = new ArrayList<>();
        for (Address locationAddress : recentAddresses) {
            entities.add(new AddressWrapper(locationAddress));
        }
        // The TypeToken captures the generic list type so Gson writes each element as an
        // AddressWrapper.
        Type type = new TypeToken<List<AddressWrapper>>() {
        }.getType();
        String savedObject = new Gson().toJson(entities, type);
        if (isFromPostAd) {
            PreferencesManager.INSTANCE.edit().putString("lastPostAdLocations", savedObject).apply();
        } else {
            PreferencesManager.INSTANCE.edit().putString("lastLocationSearches", savedObject).apply();
        }
    }

    private List<Address> getRecentLocations() {
        String savedObject;
        if (isFromPostAd) {
            savedObject = PreferencesManager.INSTANCE.read().getString("lastPostAdLocations", "[]");
        } else {
            // The "[]" default means a missing entry parses as an empty list rather than failing.
            savedObject = PreferencesManager.INSTANCE.read().getString("lastLocationSearches", "[]");
        }
        Type type = new TypeToken<List<AddressWrapper>>() {
        }.getType();
        List<AddressWrapper> recentAddresses = new Gson().fromJson(savedObject, type);
        // CollectionUtils.isEmpty treats a null parse result the same as an empty list.
        if (!CollectionUtils.isEmpty(recentAddresses)) {
            List<Address> addresses = new ArrayList<>();
            for (AddressWrapper entity : recentAddresses) {
                addresses.add(entity.toAddress());
            }
            return addresses;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Removes every entry whose latitude and longitude are exactly equal to the target's. This is
     * stricter than the 0.001 tolerance used by areTheSame.
     */
    private void remove(List<Address> collection, Address itemToRemove) {
        if (itemToRemove == null) return;
        for (Iterator<Address> iterator = collection.iterator(); iterator.hasNext(); ) {
            Address item = iterator.next();
            if (item != null && Double.compare(item.getLatitude(), itemToRemove.getLatitude()) == 0 &&
                    Double.compare(item.getLongitude(), itemToRemove.getLongitude()) == 0) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                // An empty grantResults array, as delivered when the request is interrupted, is
                // handled as a denial and finishes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    getActivity().finish();
                }
                return;
            }

        }
    }

    private void setListeners() {
        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.getUiSettings().setCompassEnabled(false);
        gMap.getUiSettings().setMapToolbarEnabled(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 50 dp is converted to pixels with the display density. Used as top padding, it shifts
        // the map's controls and camera centering below that band.
        int actionBarHeight = UnitConverter.dpToPx(metrics.density, 50);
        gMap.setPadding(0, actionBarHeight, 0, 0);
        rootView.findViewById(R.id.my_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMyLocation();
            }
        });

        rootView.findViewById(R.id.apply_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resultAddress is set only by the reverse-geocoding callback. Until a result
                // arrives the button does nothing. A new tap clears it until the new callback
                // runs.
                if (resultAddress == null) return;
                Location myLocation = GeolocationManager.INSTANCE.getActualLocation();
                // Counts as the user's own position only when both coordinates are within
                // areTheSame's tolerance of the current location. Such picks are flagged in the
                // result and left out of the recent list.
                boolean isMyLocation = (myLocation != null &&
                        areTheSame(myLocation.getLatitude(), resultAddress.getLatitude()) &&
                        areTheSame(myLocation.getLongitude(), resultAddress.getLongitude()));
                if (!isMyLocation) saveSearch(resultAddress);
                AddressWrapper entity = new AddressWrapper(resultAddress);
                // The caller receives the address as AddressWrapper JSON under
                // "location_select_result", alongside the "is_my_location" flag.
                final String json = new Gson().toJson(entity);
                Intent intent = new Intent();
                intent.putExtra("is_my_location", isMyLocation);
                intent.putExtra("location_select_result", json);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                onLocationSelectedOnMap(latLng);
            }
        });
    }

    private void setMyLocation() {
        // Does nothing when no current location is available, leaving the map at its default
        // camera with no marker.
        if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            double mLatitude = GeolocationManager.INSTANCE.getActualLocation().getLatitude();
            double mLongitude = GeolocationManager.INSTANCE.getActualLocation().getLongitude();
            onLocationSelectedOnMap(new LatLng(mLatitude, mLongitude));
        }
    }

    private void initLocation() {
        // With the "is_mock_location" preference set, the start point comes from getLastLocation
        // instead of getActualLocation.
        boolean mock = PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false);
        if (mock) {
            double mlatitude = GeolocationManager.INSTANCE.getLastLocation().getLatitude();
            double mLongitude = GeolocationManager.INSTANCE.getLastLocation().getLongitude();
            onLocationSelectedOnMap(new LatLng(mlatitude, mLongitude));
        } else {
            setMyLocation();
        }
    }

    private void setMarker(LatLng location) {
        // Removes the previous marker and resets resultAddress, so the apply button stays inert
        // until this point's geocoding result arrives.
        gMap.clear();
        resultAddress = null;
        markerOptions = new MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        new ReverseGeocodingTask(getActivity(), gMap, markerOptions, this).execute(location);
    }

    @Override
    public void onDestroyView() {
        // Map and fragment references are dropped with the view because the retained fragment
        // would otherwise hold them; onActivityCreated builds them again.
        if (gMap != null) {
            gMap.clear();
            gMap = null;
        }
        markerOptions = null;
        fragment = null;
        super.onDestroyView();
    }

    @Override
    public void setLocationAddressResult(Address address, String formattedAddress) {
        // Only the Address is kept; the formatted text passed alongside it is ignored.
        resultAddress = address;
    }

    private boolean areTheSame(double first, double second) {
        // Coordinates count as the same when they differ by less than 0.001 degrees. For example,
        // 52.2300 and 52.2309 differ by 0.0009 and match, while 52.2300 and 52.2311 do not. The
        // float literal widens to a double slightly above 0.001.
        return Math.abs(first - second) < 0.001f;
    }
}
