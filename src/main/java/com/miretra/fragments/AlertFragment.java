/*
 * Hosts a results list for a saved query string. newInstance stores the query in the arguments;
 * onViewCreated turns it into an Algolia query and places an AlgoliaSearchFragment in the
 * search_fragment container. The query gets a location from a mock location, the device location
 * or the client IP, plus a radius from preferences and a fixed precision. The fragment must be
 * created through newInstance, because onViewCreated reads QUERY_PARAM from the arguments.
 */
package com.miretra.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.miretra.constants.FiltersConstants;
import com.miretra.home.R;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;

public class AlertFragment extends Fragment {

    /**
     * Query parameter passed in bundle
     */
    public static final String QUERY_PARAM = "query_param";

    public static AlertFragment newInstance(final String query) {
        AlertFragment f = new AlertFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QUERY_PARAM, query);
        f.setArguments(bundle);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alert, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs each time the view is created. Using replace rather than add keeps a single child
        // in the container, tagged with its class name.
        Fragment fragmentSearch = createSearchFragment(getArguments().getString(QUERY_PARAM));
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.search_fragment, fragmentSearch, fragmentSearch.getClass().getSimpleName());
        transaction.commit();
    }

    private Fragment createSearchFragment(final String query) {
        // The base filter admits items whose PhotoNumber is above -1.
        Query q = buildFullQuery(new Query(query).setFilters("PhotoNumber > -1"));
        AlgoliaSearchFragment algoliaSearchFragment = new AlgoliaSearchFragment();
        Bundle args = new Bundle();
        // Header and tabs are turned off, so the child shows only the result list.
        args.putBoolean("header_enabled", false);
        args.putBoolean("tabs_enabled", false);
        algoliaSearchFragment.setArguments(args);
        // The prepared query is passed in directly. The child's buildSearchQuery takes its search
        // text from it instead of typed input.
        algoliaSearchFragment.setExternalQuery(q);

        return algoliaSearchFragment;

    }

    /**
     * Build full Algolia query with location, radius and precision
     * @return Query object
     */
    private Query buildFullQuery(Query baseQuery) {
        // The mock location is used only when the preference flag is set and a mock location
        // exists. Otherwise the device location is tried.
        boolean isMocked = PreferencesManager.INSTANCE.read()
                .getBoolean("is_mock_location", false);

        if (isMocked && GeolocationManager.INSTANCE.getMockLocation() != null) {
            Location selectedLocation = GeolocationManager.INSTANCE.getMockLocation();
            double lat = selectedLocation.getLatitude();
            double lng = selectedLocation.getLongitude();

            baseQuery.setAroundLatLng(new AbstractQuery.LatLng(lat, lng));
        } else if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            Location selectedLocation = GeolocationManager.INSTANCE.getActualLocation();
            double lat = selectedLocation.getLatitude();
            double lng = selectedLocation.getLongitude();

            baseQuery.setAroundLatLng(new AbstractQuery.LatLng(lat, lng));
        } else {
            // With no known location, Algolia is asked to locate the user from the request IP.
            baseQuery.setAroundLatLngViaIP(true);
        }

        // The radius is in meters, from the distanceMeters preference or the FiltersConstants
        // default. A precision of 250 makes hits within the same 250 m band count as equally
        // close.
        baseQuery.setAroundRadius(getDistance());
        baseQuery.setAroundPrecision(250);
        return baseQuery;
    }

    private Integer getDistance() {
        return PreferencesManager.INSTANCE.read().getInt("distanceMeters",
                FiltersConstants.getDefaultDistanceMeters());
    }
}
