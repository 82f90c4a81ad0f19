/*
 * Deprecated deals list. It reuses the parent class's query and narrows it to liked offers created
 * within the last week. The list shows a toolbar header and, when tabs are enabled, a tabs header.
 * The search radius is fixed at 100 km.
 */
package com.miretra.fragments;

import android.view.View;

import com.algolia.search.saas.Query;
import com.miretra.R;
import com.miretra.adapters.AlgoliaTodayDealsAdapter;
import com.miretra.adapters.StaggeredItemsAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class AlgoliaTodayDealsFragment extends AlgoliaItemsFragment {
    public static final int MAX_SEARCH_RADIUS = 100000;

    @Override
    protected Query buildSearchQuery(String searchQuery) {
        long oneWeekAgoTs;
        {
            // The cutoff is measured from the start of today, not the current time, so it stays
            // the same all day: local midnight in seconds minus 604800 (7 × 86400).
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            oneWeekAgoTs = cal.getTimeInMillis() / 1000 - 604800;
        }

        Query query = super.buildSearchQuery(searchQuery);
        // Both conditions are joined with AND onto whatever filters the parent class built.
        query.setFilters(query.getFilters() + " AND LikeOffer > 0 AND OfferDateCreate > " + oneWeekAgoTs);
        return query;
    }

    @Override
    protected StaggeredItemsAdapter getAdapter() {
        List<View> headerViews = new LinkedList<>(
                Arrays.asList(
                        getActivity()
                                .getLayoutInflater()
                                .inflate(R.layout.grid_toolbar_header, postListContainer, false)));
        // The toolbar header always comes first; the tabs header follows only when tabs are
        // enabled.
        if (tabsEnabled) {
            headerViews.add(
                    getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.grid_header_tabs, postListContainer, false));
        }
        return new AlgoliaTodayDealsAdapter(
                AlgoliaTodayDealsFragment.this,
                postList,
                postListContainer,
                headerViews);
    }

    @Override
    public int getSearchRadiusInMeters() {
        // hardcode radius 100km
        int radius = AlgoliaTodayDealsFragment.MAX_SEARCH_RADIUS;

        return radius;
    }

}
