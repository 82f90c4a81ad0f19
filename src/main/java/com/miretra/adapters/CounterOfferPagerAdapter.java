/*
 * Pages through the likes held by LikesManager, one PriceDropFragment per like, starting from the
 * like given at construction. The page count comes from LikesManager on each call, and
 * onLikeDeleted calls notifyDataSetChanged so the pager reads it again.
 */
package com.miretra.adapters;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.miretra.fragments.PriceDropFragment;
import com.miretra.models.Like;
import com.miretra.utils.LikesManager;

public class CounterOfferPagerAdapter extends FragmentStatePagerAdapter
{

    private Like currentLike;

    public CounterOfferPagerAdapter(FragmentManager fm, Like currentLike)
    {
        super(fm);
        this.currentLike = currentLike;

    }

    @Override
    public Fragment getItem(int position)
    {
        PriceDropFragment priceDropFragment = new PriceDropFragment();
        Bundle args = new Bundle();
        Like like = currentLike;
        // Advancing position steps costs one getNextLike call per step; for example, page 3 takes
        // three calls starting from currentLike.
        for (int i = 0; i < position; i++)
        {
            like = LikesManager.getInstance().getNextLike(like);
        }
        Log.d("likes","currentLike " + like);
        args.putSerializable("like", like);
        // The like for each page comes from its position: the starting like advanced position times,
        // so a recreated page receives the same like it had before.
        priceDropFragment.setArguments(args);
        return priceDropFragment;
    }

    @Override
    public int getCount()
    {
        Log.d("likes","Count " + LikesManager.getInstance().getCount());
        return LikesManager.getInstance().getCount();
    }

    public void onLikeDeleted()
    {
        notifyDataSetChanged();
    }
}
