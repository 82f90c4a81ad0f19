/*
 * Supplies a ViewPager with the posting steps as pages, one fragment per step, in the order of the
 * list given to the constructor, which is copied.
 */
package com.miretra.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.miretra.interfaces.PostAdFragmentState;

import java.util.ArrayList;
import java.util.List;

public class PostAdOfferDownStagesAdapter extends FragmentStatePagerAdapter {
    private List<PostAdFragmentState> steps = new ArrayList<>();

    public PostAdOfferDownStagesAdapter(FragmentManager fragmentManager, List<PostAdFragmentState> steps) {
        super(fragmentManager);
        this.steps = new ArrayList<>(steps);
    }

    @Override
    public Fragment getItem(int position) {
        // Each step must be a Fragment, or this cast throws.
        return (Fragment) this.steps.get(position);
    }

    @Override
    public int getCount() {
        return this.steps.size();
    }
}
