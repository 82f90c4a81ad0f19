/*
 * Browse screen whose tabs come from SearchStats.getBrowseList(5) and are rebuilt through
 * setupTabs when a logout event arrives.
 */
package com.miretra.fragments;

import com.miretra.adapters.BrowseAppTabAdapter;
import com.miretra.adapters.BrowseTabAdapter;
import com.miretra.events.LoggingEvent;
import com.miretra.helpers.SearchStats;

import org.greenrobot.eventbus.Subscribe;

/**
 * See {@link BrowseFragment}
 */
public class BrowseAppFragment extends BrowseFragment {

    @Override
    protected BrowseTabAdapter getTabsAdapter() {

        return new BrowseAppTabAdapter(getChildFragmentManager(),
                SearchStats.getBrowseList(5));
    }

    @Subscribe
    public void onLogOut(LoggingEvent loggingEvent) {
        // Only LOG_OUT rebuilds the tabs; other logging actions are ignored here.
        if (loggingEvent.loggingAction == LoggingEvent.LoggingAction.LOG_OUT) {
            setupTabs();

        }
    }

}
