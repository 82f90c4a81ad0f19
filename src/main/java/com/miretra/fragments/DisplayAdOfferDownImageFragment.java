/*
 * Shows one ad picture with Glide. The picture reference comes from the fragment arguments under
 * URL_PIC_KEY and is turned into a URL by MiretraPicURLBuilder.itemViewPic before loading. The
 * load is posted to the root view, so it runs after the view has been created, not during
 * onCreateView.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.miretra.base.R;
import com.miretra.helpers.MiretraPicURLBuilder;

public class DisplayAdOfferDownImageFragment extends Fragment {

    public static final String URL_PIC_KEY = "URL_PIC";

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View rootView = inflater.inflate(R.layout.fragment_displayadimage_offerdown, container, false);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ImageView adImageView = rootView.findViewById(R.id.ad_image);
                String urlPic = getArguments().getString(URL_PIC_KEY);

                // The load is skipped when no picture was passed or when the fragment has lost its
                // context by the time the posted task runs; the arguments bundle itself must be
                // present.
                if (urlPic != null && getContext() != null) {
                    urlPic = MiretraPicURLBuilder.itemViewPic(urlPic);
                    // A quarter-size thumbnail is shown first, and IMMEDIATE priority puts this
                    // request ahead of lower-priority Glide loads.
                    Glide.with(DisplayAdOfferDownImageFragment.this).load(urlPic).thumbnail(0.25f).priority(Priority.IMMEDIATE).into(adImageView);
                } else {
                    Log.d("ImageFragment", "picHash es NULL");
                }
            }
        });

        return rootView;
    }
}
