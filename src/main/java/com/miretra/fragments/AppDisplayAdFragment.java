/*
 * Binds the ad-detail actions to app activities. The map click, edit, price-drop and profile
 * actions all read currentItem, so it must be set before the user can trigger them. The map screen
 * gets the item's title, coordinates and the item itself. The edit and price-drop screens get the
 * item, and the profile intent carries the seller's user id.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.R;
import com.miretra.activities.PostAdActivity;
import com.miretra.activities.GoogleMapActivity;
import com.miretra.activities.PriceDropSingleActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.SavedSearchesActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.interfaces.Shareable;
import com.miretra.utils.StaticGoogleMapImageUtils;

public class AppDisplayAdFragment extends DisplayAdFragment implements Shareable{
    @Override
    public void onDestroy() {
        // The ad frame is emptied and hidden before super.onDestroy runs, while rootView is still
        // available here.
        ViewGroup adFrame = rootView.findViewById(R.id.ad_frame);
        adFrame.removeAllViews();
        rootView.findViewById(R.id.ad_frame).setVisibility(View.GONE);
        super.onDestroy();

    }

    @Override
    protected StaticGoogleMapImageUtils.OnMapClickListener getMapClickListener() {
        return new StaticGoogleMapImageUtils.OnMapClickListener() {
            @Override
            public void onClick() {
                Intent i = new Intent(getActivity(), GoogleMapActivity.class);
                i.putExtra("title", currentItem.getTitle());
                i.putExtra("lat", currentItem.getLat());
                i.putExtra("long", currentItem.getLong());
                i.putExtra("item", currentItem);
                // The map activity is started in a new task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        };
    }

    @Override
    protected void editItem() {
        Intent i = new Intent(getActivity(), PostAdActivity.class);
        i.putExtra("itemForEdition", currentItem);
        startActivity(i);
    }

    @Override
    protected void dropPrice() {
        Intent i = new Intent(getActivity(), PriceDropSingleActivity.class);
        i.putExtra("item", currentItem);
        startActivity(i);

        // overridePendingTransition takes effect only if it is called right after startActivity;
        // here it gives the price-drop screen a slide-from-bottom animation.
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }


    @Override
    public Intent getPublicProfileIntent() {
        String userID = currentItem.getUser().getUserID();
        Intent i = new Intent(getActivity(), PublicProfileActivity.class);
        i.putExtra("user_id", userID);
        return i;
    }

    @Override
    public boolean isFromSavedSearches(TrackedActivity activity) {
        // True for SavedSearchesActivity or any subclass of it, false for every other activity.
        return activity instanceof SavedSearchesActivity;
    }
}
