/*
 * Serves one DisplayAdOfferDownImageFragment per picture hash, passing the hash at that position
 * as the "URL_PIC" argument; the page count equals the list size. FragmentStatePagerAdapter may
 * destroy off-screen pages and rebuild them through getItem, so each call builds a fresh fragment.
 */
package com.miretra.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.miretra.fragments.DisplayAdOfferDownImageFragment;

import java.util.List;

public class ViewPagerOfferDownImageAdapter extends FragmentStatePagerAdapter {

    private List<String> picHashes;

    public ViewPagerOfferDownImageAdapter(FragmentManager fm, List<String> picHashes) {
        super(fm);
        this.picHashes = picHashes;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        DisplayAdOfferDownImageFragment displayAdOfferDownImageFragment = new DisplayAdOfferDownImageFragment();
        Bundle args = new Bundle();
        args.putCharSequence("URL_PIC", picHashes.get(position));
        displayAdOfferDownImageFragment.setArguments(args);
        return displayAdOfferDownImageFragment;
    }

    @Override
    public int getCount() {
        return picHashes.size();
    }

}
