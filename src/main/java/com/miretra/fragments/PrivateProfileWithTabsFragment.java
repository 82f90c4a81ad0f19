/*
 * Hosts the user's own profile lists as tabs backed by MyAdsTabAdapter, restoring the last tab
 * chosen from shared preferences and saving each new selection. EventBus subscribers keep the
 * adapter in step: a published item refreshes the lists, while a reduced item count or a new likes
 * count rewrites the tab texts.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miretra.R;
import com.miretra.adapters.MyAdsTabAdapter;
import com.miretra.events.ItemPublishedEvent;
import com.miretra.events.ItemsNumberReducedEvent;
import com.miretra.events.LikesReadyEvent;
import com.miretra.utils.PreferencesManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivateProfileWithTabsFragment extends BaseFragment {

    /**
     * Preference key for the selected tab index, written on every page selection and read once
     * when the tabs are built.
     */
    private final String PREF_LAST_SELECTED_TAB = "lastSelectedProfileTab";

    private View rootView;
    private TabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    private MyAdsTabAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_private_profile_tabs, container, false);
        setUpTabs();
        return rootView;
    }

    private void setUpTabs() {
        mViewPager = (ViewPager) rootView.findViewById(R.id.profile_pager);
        // Keeps one page on each side of the current one alive in the pager.
        mViewPager.setOffscreenPageLimit(1);

        mAdapter = new MyAdsTabAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Defaults to the first tab when nothing has been saved; the index is restored before the
        // listener is added, so restoring does not write it back.
        int lastSelectedTabIndex = PreferencesManager.INSTANCE.read().getInt(PREF_LAST_SELECTED_TAB, 0);
        mViewPager.setCurrentItem(lastSelectedTabIndex);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PreferencesManager.INSTANCE.edit().putInt(PREF_LAST_SELECTED_TAB, position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.profile_tabs);
        // Builds the tabs from the adapter's page titles and links tab taps with pager swipes.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemPublished(ItemPublishedEvent event) {
        refreshLists();
    }

    /**
     * With no threadMode, EventBus delivers this on whichever thread posted the event, and the
     * adapter update runs there.
     */
    @Subscribe
    public void onItemsNumberReduced(ItemsNumberReducedEvent event) {
        mAdapter.setTabsText(event.itemCount);
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikesReadyEvent(LikesReadyEvent event) {
        mAdapter.setLikesCount(event.getSize());
        // The published tab's count is taken again from the cached items, so the rebuild keeps it.
        mAdapter.setTabsText(-1);
        // Setting up the tabs again re-reads the adapter's titles, which is how the new likes
        // count reaches the tab labels.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
    }

    private void refreshLists() {
        mAdapter.refreshLists();
    }

    public void finishActionMode() {
        // The adapter exists only after onCreateView, so a call before that does nothing.
        if (mAdapter != null) {
            mAdapter.finishActionMode();
        }
    }
}
