/*
 * A FragmentPagerAdapter whose getCount reports zero pages and whose getItem returns null for
 * position 0, position 1 and any other position, so a ViewPager using it has no pages to show.
 */
package com.miretra.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SavedSearchesTabsAdapter extends FragmentPagerAdapter {

    public SavedSearchesTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return null ;
            case 1:
                return null;
        }
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }
}
