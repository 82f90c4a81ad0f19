/*
 * Supplies a two-tab pager in which both tabs are MyPurchasesFragment, differing only in the
 * completedPurchasesOnly argument: false for tab 0, true for tab 1. Tab titles are read from
 * string resources through the application context when the adapter is created.
 */
package com.miretra.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.fragments.MyPurchasesFragment;

public class PurchasesTabAdapter extends FragmentPagerAdapter {

    /**
     * Resolved once per adapter; its length sets the tab count.
     */
    private String tabs[] = {
            MiretraApplication.getContext().getString(R.string.M3IWXA),
            MiretraApplication.getContext().getString(R.string.M7DLF7)
    };

    public PurchasesTabAdapter(FragmentManager fm) {
        super(fm);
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
        Fragment fragment = new MyPurchasesFragment();

        Bundle bundle = new Bundle();
        // Any position other than 0 gets the completed-only fragment.
        if (position == 0) {
            bundle.putBoolean("completedPurchasesOnly", false);
        } else {
            bundle.putBoolean("completedPurchasesOnly", true);
        }
        fragment.setArguments(bundle);

        return fragment;
    }
}
