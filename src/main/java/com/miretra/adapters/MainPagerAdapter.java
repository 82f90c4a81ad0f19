package com.miretra.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of fragments, each titled by the entry at the same index of titles.
 * Pages are removed when the pager lets them go, so a new adapter set on the same pager shows its
 * own fragments.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> pages;
    private final List<String> titles;

    public MainPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles) {
        super(fm);
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
