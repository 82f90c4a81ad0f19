/*
 * Shows one image, from the URL passed under URL_PIC_KEY in the fragment arguments, sized to fill
 * the screen: Glide loads it at the display's pixel width and height and center-crops it into the
 * ad_image view.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.miretra.base.R;

public class GalleryImageFragment extends Fragment {

    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    public static final String URL_PIC_KEY = "URL_PIC";

    /**
     * Empty public constructor, which the framework uses to recreate the fragment; the URL travels
     * in the arguments.
     */
    public GalleryImageFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_galleryimage, container, false);
        Bundle args = getArguments();
        String currentPic = args.getString(URL_PIC_KEY);

        ImageView postImageView = fragmentView.findViewById(R.id.ad_image);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int ancho = displayMetrics.widthPixels;
        int alto = displayMetrics.heightPixels;
        // override fixes the decode size to the screen, e.g. 1080 by 1920, and centerCrop fills
        // it, cutting off whichever side overflows.
        Glide.with(this)
                .load(currentPic)
                .override(ancho, alto)
                .centerCrop()
                .into(postImageView);

        return fragmentView;
    }

}
