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
        Log.d("likes","currentLike " + currentLike);
        args.putSerializable("like", currentLike);
        // The like for each page comes from call order, not from position. Each call hands out the
        // current like and advances to the next, so pages line up only when getItem runs once per
        // position in ascending order.
        currentLike = LikesManager.getInstance().getNextLike(currentLike);
        Log.d("likes","nextLike " + currentLike);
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
