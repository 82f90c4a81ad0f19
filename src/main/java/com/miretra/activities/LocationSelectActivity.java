/*
 * Lets the user pick a location by typing a search with autocomplete, tapping a recent entry,
 * using the device's current position or choosing on a map, then returns it to the caller as
 * AddressWrapper JSON in the result intent. Text typed into the field switches between the option
 * buttons and the autocomplete list and drives the adapter's filter. Recent choices are kept in
 * preferences as a JSON list under one of two keys, picked by the post-ad intent extra, most
 * recent first and capped at LIST_MAX_SIZE. Outside the post-ad flow, fine location permission is
 * requested on creation, and a denial makes the explanation dialog show on the next resume.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.instantapps.InstantApps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.adapters.FiltersLocationDecoration;
import com.miretra.adapters.LocationsAutocompleteAdapter;
import com.miretra.adapters.RecentLocationsAdapter;
import com.miretra.base.R;
import com.miretra.events.LocationPermissionsPasedEvent;
import com.miretra.fragments.LocationPermissionsDialog;
import com.miretra.interfaces.LocationPermissionRequestInterface;
import com.miretra.models.AddressWrapper;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for choosing a location; it also acts as the delegate of the permission dialog it shows.
 */
public class LocationSelectActivity extends TrackedActivity implements LocationPermissionRequestInterface {

    /**
     * Result extra key for a boolean that is true only when the address came from the
     * current-location button.
     */
    public static final String IS_MY_LOCATION = "is_my_location";
    /**
     * Result extra key whose value is the chosen address serialized as AddressWrapper JSON.
     */
    public static final String LOCATION_SELECT_RESULT = "location_select_result";
    /**
     * Boolean intent extra: when true the screen hides the current-location, draw-area and
     * district-list options, reads and writes a separate recent list, and passes the flag on to
     * the map screen.
     */
    public static final String EXTRA_FROM_POSTAD = "fromPostAd";
    /**
     * Preference key for the post-ad recent list; the other flow uses the "lastLocationSearches"
     * key instead.
     */
    public static final String PREF_LAST_POST_LOCATIONS = "lastPostAdLocations";
    /**
     * Returned by the preference read when nothing is stored, so Gson parses it to an empty list.
     */
    public static final String DEFAULT_LIST_VALUE = "[]";

    /**
     * Most entries kept in a recent list; with five stored and a new address chosen, the last
     * (oldest) entry is dropped before the new one goes to the front.
     */
    public static final int LIST_MAX_SIZE = 5;
    /**
     * Matched in onRequestPermissionsResult to recognise the fine location request.
     */
    private static final int REQ_ACCESS_FINE_LOCATION = 12321;


    protected EditText mLocationEditText;

    private RecyclerView mLocationsAutocompleteList;
    private ImageView mEraseIcon;

    /**
     * Request code for the map screen; only a RESULT_OK reply carrying it is passed back to this
     * screen's caller.
     */
    private final int REQ_CODE_LOCATION_FROM_MAP = 534;
    private boolean isFromPostAd;
    /**
     * Set by a denied permission request and read in onResume; showLocationRequestDialog clears
     * it, so each denial shows the dialog once.
     */
    private boolean isLocationDialogPending = false;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_select);
        setToolbar();

        // Views are looked up before the setup calls below, which all use these fields.
        mLocationsAutocompleteList = findViewById(R.id.list_locations_autocomplete);
        mLocationEditText = findViewById(R.id.edit_text_location);
        mEraseIcon = findViewById(R.id.location_erase_icon);

        isFromPostAd = getIntent().getBooleanExtra(EXTRA_FROM_POSTAD, false);

        setupRecentLocationsList();
        // Must run before setEditText, whose watcher casts the list's adapter to
        // LocationsAutocompleteAdapter.
        setupLocationAutocompleteList();
        setEditText();
        setEraseIcon();
        setListeners();

        if (isFromPostAd) {
            mLocationEditText.setHint(R.string.MMG01E);
            findViewById(R.id.btn_current_location).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
            findViewById(R.id.btn_draw_area).setVisibility(View.GONE);
            findViewById(R.id.divider3).setVisibility(View.GONE);
            findViewById(R.id.btn_district_list).setVisibility(View.GONE);
            showKeyboardAtStartup();
        }

        // Permission is only requested outside the post-ad flow and only when not already granted;
        // no explanation is shown before the system prompt.
        if (!isFromPostAd && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The denial flag is read here, on resume, after the permission callback has had the
        // chance to set it.
        if (isLocationDialogPending) {
            showLocationRequestDialog();
        }
    }

    private void showKeyboardAtStartup() {
        mLocationEditText.requestFocus();

        // The keyboard request is posted 300 ms later instead of being made at once, because the
        // window may not yet take input right after onCreate.
        mLocationEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mLocationEditText, 0);
            }
        }, 300);
    }

    private void setListeners() {
        findViewById(R.id.btn_current_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // getCurrentLocation may return null, in which case setResultAndFinish shows a
                // toast and the screen stays open.
                final Address myLocation = getCurrentLocation();
                // Clearing the text fires the watcher's empty branch, which brings back the option
                // buttons.
                mLocationEditText.setText("");
                setResultAndFinish(true, myLocation);
            }
        });

        findViewById(R.id.btn_select_on_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(LocationSelectActivity.this, SelectLocationOnMapActivity.class);
                // The post-ad flag is only forwarded when set, so the map screen sees its default
                // otherwise.
                if (isFromPostAd) {
                    intent.putExtra(EXTRA_FROM_POSTAD, true);
                }
                startActivityForResult(intent, REQ_CODE_LOCATION_FROM_MAP);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_LOCATION_FROM_MAP && resultCode == Activity.RESULT_OK) {
            // The map screen's result intent is handed on unchanged, so its extras reach this
            // screen's caller as they are.
            setResult(RESULT_OK, data);
            finish();
            // The slide transition is skipped only in an instant app running below API 26.
            if (!InstantApps.isInstantApp(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
    }

    private void showLocationRequestDialog() {
        // The flag is cleared before showing, so a later resume does not open a second dialog.
        isLocationDialogPending = false;
        final LocationPermissionsDialog dialog = new LocationPermissionsDialog();
        dialog.setDelegate(this);
        final Bundle args = new Bundle();
        // The dialog gets a "messagePost" argument set to true; its delegate is this activity, so
        // it can call requestLocationPermissions back.
        args.putBoolean("messagePost", true);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The custom toolbar's return view gets its handler here, once the menu is created; it
        // finishes without calling setResult, so the caller receives a canceled result.
        final View returnToFilters = toolbar.findViewById(R.id.return_to_filters);
        returnToFilters.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(final View v) {
                                                   closeKeyboard();
                                                   finish();
                                                   if (!InstantApps.isInstantApp(LocationSelectActivity.this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                       overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                                                   }
                                               }
                                           }
        );
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Implementing custom toolbar
     */
    private void setToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView textViewTitle = toolbar.findViewById(R.id.toolbar_title);
        textViewTitle.setText(getString(R.string.M575TB));
    }

    /**
     * The adapter's onItemClick is overridden so that a suggestion is saved to the recent list,
     * shown in the field and returned as a non-current-location choice.
     */
    private void setupLocationAutocompleteList() {
        final LocationsAutocompleteAdapter locationsAdapter = new LocationsAutocompleteAdapter(this) {
            @Override
            protected void onItemClick(final Address address, final String description) {
                saveSearch(address);
                mLocationEditText.setText(description);
                setResultAndFinish(false, address);
            }
        };

        //Set the data and tell the RecyclerView to draw
        mLocationsAutocompleteList.setAdapter(locationsAdapter);
        mLocationsAutocompleteList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupRecentLocationsList() {
        // Recent locations recycler view
        final List<Address> recentLocations = getRecentLocations();
        final RecyclerView mapRecyclerView = findViewById(R.id.list_recent_locations);

        final RecentLocationsAdapter locationsAdapter = new RecentLocationsAdapter(recentLocations) {
            @Override
            protected void onItemClick(final Address address) {
                saveSearch(address);
                setResultAndFinish(false, address);
            }
        };

        //Set the data and tell the RecyclerView to draw
        mapRecyclerView.setAdapter(locationsAdapter);
        mapRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mapRecyclerView.addItemDecoration(new FiltersLocationDecoration(this));

        // The label is only made visible when at least one entry is stored; nothing here hides it
        // again.
        if(!recentLocations.isEmpty()){
            findViewById(R.id.label_recent_locations).setVisibility(View.VISIBLE);
        }
    }

    private void setEditText() {
        mLocationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence locationName, final int start, final int before, final int count) {
                // Empty text shows the option buttons and the search hint icon and hides the
                // suggestions and erase icon; any other text does the reverse.
                if (StringUtils.isEmpty(String.valueOf(locationName))) {
                    findViewById(R.id.location_options).setVisibility(View.VISIBLE);
                    mLocationsAutocompleteList.setVisibility(View.GONE);
                    mEraseIcon.setVisibility(View.GONE);
                    showHintSearchIcon(true);
                } else {
                    mLocationsAutocompleteList.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the options' space in the layout while
                    // suggestions show.
                    findViewById(R.id.location_options).setVisibility(View.INVISIBLE);
                    mEraseIcon.setVisibility(View.VISIBLE);
                    showHintSearchIcon(false);

                    // A new filter pass runs on each change of non-empty text.
                    final Filter filter = ((LocationsAutocompleteAdapter) mLocationsAutocompleteList.getAdapter()).getFilter();
                    filter.filter(locationName);
                }

            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    // Update Compound Drawables to show the search icon left of the Edittext hint
    private void showHintSearchIcon(final boolean show) {
        // Passing null for the other three sides clears any compound drawables the field had, not
        // just the left one.
        final Drawable searchIcon = getHintSearchIcon();
        final Drawable left = show ? searchIcon : null;
        final Drawable right = null;
        final Drawable top = null;
        final Drawable bottom = null;
        mLocationEditText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    private Drawable getHintSearchIcon() {
        Drawable searchIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_search_light_gray);
        // The wrapped drawable is the one tinted and returned; SRC_ATOP paints the tint over the
        // icon's opaque pixels and keeps its transparency.
        searchIcon = DrawableCompat.wrap(searchIcon);
        DrawableCompat.setTint(searchIcon, ContextCompat.getColor(this, R.color.light_gray));
        DrawableCompat.setTintMode(searchIcon, PorterDuff.Mode.SRC_ATOP);
        return searchIcon;
    }

    private void setEraseIcon() {
        mEraseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing the text makes the watcher hide this erase icon itself.
                mLocationEditText.setText("");
            }
        });
    }

    protected Address getCurrentLocation() {
        // When no actual location is available the mock location from GeolocationManager is used
        // instead.
        Location location = GeolocationManager.INSTANCE.getActualLocation();
        if (location == null) {
            location = GeolocationManager.INSTANCE.getMockLocation();
        }
        Address address = null;
        try {
            // Reverse geocoding asks for at most one result; any exception raised here, such as a
            // failed lookup or an empty result list, is printed and null is returned.
            final Geocoder geoCoder = new Geocoder(getApplicationContext());
            final List<Address> fromLocation = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            address = fromLocation.get(0);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    private List<Address> getRecentLocations() {

        // The key follows the post-ad flag, and saveSearch writes back under the same one.
        final String jsonList = isFromPostAd
                ? PreferencesManager.INSTANCE.read().getString(PREF_LAST_POST_LOCATIONS, DEFAULT_LIST_VALUE)
                : PreferencesManager.INSTANCE.read().getString("lastLocationSearches", DEFAULT_LIST_VALUE);

        // The anonymous TypeToken subclass keeps the generic list type so Gson can build
        // AddressWrapper elements.
        final Type listType = new TypeToken<List<AddressWrapper>>() {
        }.getType();

        final List<AddressWrapper> addressList = new Gson().fromJson(jsonList, listType);

        // Covers both a null parse result and an empty list; each wrapper is turned back into an
        // Address in stored order.
        if (!CollectionUtils.isEmpty(addressList)) {
            final List<Address> list = new ArrayList<>();
            for (final AddressWrapper addressWrapper : addressList) {
                list.add(addressWrapper.toAddress());
            }
            return list;
        }

        // The empty list returned here cannot be modified, so callers that change the result must
        // copy it.
        return Collections.emptyList();
    }

    protected void saveSearch(final Address address) {

        // Copied into a LinkedList because getRecentLocations may return an unmodifiable list and
        // the front and back are edited below.
        final LinkedList<Address> lastSearches = new LinkedList<>(getRecentLocations());

        // Any entry at the same coordinates is removed first, so picking a stored place again
        // moves it to the front instead of repeating it.
        remove(lastSearches, address);

        // Worked example: stored A,B,C,D,E and C picked gives A,B,D,E (four, no trim), then
        // C,A,B,D,E; picking a new F instead drops E and gives F,A,B,C,D.
        if (lastSearches.size() >= LIST_MAX_SIZE) {
            lastSearches.removeLast();
        }

        lastSearches.addFirst(address);

        final List<AddressWrapper> addressList = new ArrayList<>();
        for (final Address add : lastSearches) {
            addressList.add(new AddressWrapper(add));
        }

        final Type listType = new TypeToken<List<AddressWrapper>>() {
        }.getType();
        final String json = new Gson().toJson(addressList, listType);

        // The list is written back under the key it was read from, so each flow keeps its own
        // history.
        if (isFromPostAd) {
            PreferencesManager.INSTANCE.edit().putString(PREF_LAST_POST_LOCATIONS, json).apply();
        } else {
            PreferencesManager.INSTANCE.edit().putString("lastLocationSearches", json).apply();
        }
    }

    private void remove(final List<Address> list, final Address address) {
        if (InstantApps.isInstantApp(this)) {
            return;
        }
        if (address == null) {
            return;
        }
        final Iterator<Address> iterator = list.iterator();
        while (iterator.hasNext()) {
            final Address current = iterator.next();
            // Entries match on exact latitude and longitude through Double.compare, other address
            // fields are ignored, and null entries are skipped.
            if (current != null
                    && Double.compare(current.getLatitude(), address.getLatitude()) == 0
                    && Double.compare(current.getLongitude(), address.getLongitude()) == 0) {
                iterator.remove();
            }
        }
    }

    protected void setResultAndFinish(final boolean isMyLocation, final Address address) {
        // The keyboard is closed before the null check, so it also closes when the toast is shown.
        closeKeyboard();
        if (address != null) {
            final AddressWrapper addressWrapper = new AddressWrapper(address);
            final Gson gson = new Gson();
            final String selectedLocation = gson.toJson(addressWrapper);
            final Intent resultIntent = new Intent();
            // The caller reads the flag and the JSON address from these two extras.
            resultIntent.putExtra(IS_MY_LOCATION, isMyLocation);
            resultIntent.putExtra(LOCATION_SELECT_RESULT, selectedLocation);
            setResult(RESULT_OK, resultIntent);
            finish();
            if (!InstantApps.isInstantApp(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }else{
            // With no address the screen shows a toast and stays open with no result set.
            Toast.makeText(this, R.string.M45U6O, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The keyboard is hidden using the decor view's window token, so it does not matter
            // which view has focus.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        // The soft input mode is also set so the keyboard stays hidden if the window regains focus
        // before closing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void requestLocationPermissions(final boolean showNoThanks) {
        // The runtime request is only made on API 23 and up; on older versions nothing happens
        // here.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQ_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_ACCESS_FINE_LOCATION: {
                // A grant posts an event on the default EventBus; a denial or an empty result
                // array sets the pending flag so the dialog shows on resume.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EventBus.getDefault().post(new LocationPermissionsPasedEvent(true));
                } else {
                    isLocationDialogPending = true;
                }
            }
        }
    }
}
