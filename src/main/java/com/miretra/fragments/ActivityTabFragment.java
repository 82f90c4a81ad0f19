/*
 * Shows a two-page tab pager, a likes list and an inbox, and remembers the last selected page in
 * shared preferences so the screen reopens on it. onCreateView inflates the root view first and
 * then calls setupTabs, which needs rootView to find the pager and tab strip. setupTabs connects
 * the pager, its adapter and the tab strip. finishActionMode is passed through the adapter to the
 * likes page.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.utils.PreferencesManager;

public class ActivityTabFragment extends Fragment {
    /**
     * Preferences key for the index of the last selected page. It is written on every page change
     * and read once when the tabs are built.
     */
    public static final String TAB_SELECTED_4 = "TAB_SELECTED_4";

    private View rootView;
    private TabAdapter tabsAdapter;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages_and_notifications, container, false);
        setupTabs();
        return rootView;
    }

    private void setupTabs() {
        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {             }

            @Override
            public void onPageSelected(int position) {
                // Stores the index (0 for likes, 1 for inbox) so the next setupTabs restores it
                // with setCurrentItem.
                PreferencesManager.INSTANCE.edit().putInt(TAB_SELECTED_4, position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabsAdapter = new TabAdapter(getChildFragmentManager());
        viewPager.setAdapter(tabsAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
        // The tab titles come from the adapter's getPageTitle, so the adapter has to be attached
        // before this call.
        tabLayout.setupWithViewPager(viewPager);
        // Restoring runs after the adapter is attached. With no stored value it falls back to 0,
        // the likes page.
        viewPager.setCurrentItem(PreferencesManager.INSTANCE.read().getInt(TAB_SELECTED_4, 0));

    }


    /**
     * Both pages are created up front and getItem hands back those same instances; instantiateItem
     * keeps the likes page actually attached, so finishActionMode reaches the one that is shown.
     */
    public static class TabAdapter extends FragmentPagerAdapter {
        private MyLikesFragment likesFragment;
        private LeanplumInboxFragment leanplumInboxFragment;
        private String[] tabs;

        TabAdapter(FragmentManager fm) {
            super(fm);
            likesFragment = new MyLikesFragment();
            leanplumInboxFragment = new LeanplumInboxFragment();
            // The titles follow getItem's order: index 0 is likes and index 1 is inbox. getCount
            // is this array's length, so it is 2.
            tabs = new String[]{MiretraApplication.getContext().getString(R.string.M0QNB5),
                    MiretraApplication.getContext().getString(R.string.MQXKG3)};
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 1, including 0, returns the likes page.
            if (position == 1) {
                return leanplumInboxFragment;
            }
            return likesFragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // After the fragment is recreated, the fragment manager can hand back a restored
            // instance instead of the one built in the constructor. The field is replaced with
            // whichever instance is actually attached.
            if (item instanceof MyLikesFragment) {
                likesFragment = (MyLikesFragment) item;
            }
            return item;
        }

        public void finishActionMode() {
            if (likesFragment != null) {
                likesFragment.finishActionMode();
            }
        }
    }


    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void finishActionMode() {
        if (tabsAdapter != null) {
            tabsAdapter.finishActionMode();
        }
    }

}
