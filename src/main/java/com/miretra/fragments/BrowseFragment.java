package com.miretra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miretra.R;
import com.miretra.adapters.BrowseTabAdapter;
import com.miretra.helpers.SearchStats;
import com.miretra.models.Taxonomy;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.TaxonomiesManager;

/**
 * Browse tab: one results page per search the user makes most (SearchStats.getBrowseList), in
 * scrollable tabs titled by the adapter's tab views. A search started from outside (searchQuery,
 * searchTaxonomy) opens its results in search_frame, over the tabs. Subclasses choose the tabs by
 * overriding getTabsAdapter.
 */
public class BrowseFragment extends BaseFragment {

    private static final int BROWSE_TABS = 5;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View searchFrame;
    private BrowseTabAdapter tabsAdapter;
    /**
     * A search asked for before the view exists; it is opened once the view is created.
     */
    private WrappedQuery pendingSearch;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = buildView(inflater.getContext());

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tabsAdapter != null) {
                    tabsAdapter.SetOnSelectView(tabLayout, tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tabsAdapter != null) {
                    tabsAdapter.SetUnSelectView(tabLayout, tab.getPosition());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        setupTabs();

        if (pendingSearch != null) {
            showSearch(pendingSearch);
        }
        return rootView;
    }

    /**
     * Tabs above the pager, and the search frame covering both.
     */
    private View buildView(Context context) {
        FrameLayout root = new FrameLayout(context);

        LinearLayout tabsLayout = new LinearLayout(context);
        tabsLayout.setOrientation(LinearLayout.VERTICAL);

        tabLayout = new TabLayout(context);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabsLayout.addView(tabLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(context);
        viewPager.setId(R.id.viewpager);
        tabsLayout.addView(viewPager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(tabsLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout frame = new FrameLayout(context);
        frame.setId(R.id.search_frame);
        frame.setVisibility(getChildFragmentManager().findFragmentById(R.id.search_frame) != null
                ? View.VISIBLE : View.GONE);
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        searchFrame = frame;

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout = null;
        viewPager = null;
        searchFrame = null;
        tabsAdapter = null;
    }

    /**
     * The adapter for the tabs, built anew on every setupTabs.
     */
    protected BrowseTabAdapter getTabsAdapter() {
        return new BrowseTabAdapter(getChildFragmentManager(), SearchStats.getBrowseList(BROWSE_TABS));
    }

    /**
     * Rebuilds the tabs and their pages from getTabsAdapter. Before the view exists this does
     * nothing; the view builds them when it is created.
     */
    protected void setupTabs() {
        if (viewPager == null) {
            return;
        }
        tabsAdapter = getTabsAdapter();
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setupWithViewPager(viewPager);

        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(tabsAdapter.getTabView(i));
            }
            if (i == selected) {
                tabsAdapter.SetOnSelectView(tabLayout, i);
            } else {
                tabsAdapter.SetUnSelectView(tabLayout, i);
            }
        }
    }

    /**
     * Opens the results for a text, as the browse tabs search for it.
     */
    public void searchQuery(String query) {
        WrappedQuery wrappedQuery = (WrappedQuery) new WrappedQuery(query).setFilters("PhotoNumber > -1");
        showSearch(SearchStats.buildFullQuery(wrappedQuery));
    }

    /**
     * Opens the results of a category, as the browse tabs search for it. The root or an unknown
     * taxonomy searches everything.
     */
    public void searchTaxonomy(int taxonomyId) {
        Taxonomy taxonomy = taxonomyId > 1 ? TaxonomiesManager.getInstance().findTaxonomy(taxonomyId) : null;
        WrappedQuery wrappedQuery;
        if (taxonomy != null) {
            wrappedQuery = (WrappedQuery) new WrappedQuery()
                    .setFilters("PhotoNumber > -1 AND (TaxonomyID1 = " + taxonomyId + " OR " + taxonomy.getQueryString() + ")");
        } else {
            wrappedQuery = (WrappedQuery) new WrappedQuery("").setFilters("PhotoNumber > -1");
        }
        showSearch(SearchStats.buildFullQuery(wrappedQuery));
    }

    private void showSearch(WrappedQuery query) {
        if (searchFrame == null || !isAdded()) {
            pendingSearch = query;
            return;
        }
        pendingSearch = null;

        AlgoliaSearchFragment searchFragment = new AlgoliaSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("header_enabled", false);
        bundle.putBoolean("tabs_enabled", false);
        searchFragment.setArguments(bundle);
        searchFragment.setExternalQuery(query);
        // The search may arrive after the state is saved (e.g. from another tab); losing it then
        // only means the results are not restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_frame, searchFragment).commitAllowingStateLoss();
        searchFrame.setVisibility(View.VISIBLE);
    }
}
