/*
 * Dialog shown after an item is posted. It fills in the current user's picture and a main item
 * image. One button simply dismisses it; the other opens the main screen in post mode and then
 * dismisses.
 */
package com.miretra.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.miretra.BaseApplication;
import com.miretra.R;

public class AfterPostDialog extends DialogFragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_after_post, container, false);

        final BaseApplication application = BaseApplication.getApplication();
        // Loading the user's picture is left to the logged-in user object from the application's
        // login manager.
        application.getLoginManager().getUser().loadUserImage((ImageView) rootView.findViewById(R.id.item_user_pic));

        // The main picture is a fixed remote image, loaded with Glide and tied to this fragment's
        // lifecycle.
        Glide.with(this).load("https://assets.kogan.com/files/product/KHIP6xxxxx/KHIP6xxGLD-webres.jpg").
                into((ImageView) rootView.findViewById(R.id.item_main_picture));
        
        setListeners();
        return rootView;
    }

    private void setListeners() {
        rootView.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.btn_post_another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The target activity is named by package and class strings, so renaming that
                // activity is not caught at compile time.
                intent.setComponent(new ComponentName("com.miretra","com.miretra.activities.MainActivityWithFooter"));
                // A boolean extra under a plain string key that must match the key the receiving
                // screen reads to open in post mode.
                intent.putExtra("openInPostAd",true);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                // Dismissed after the new activity starts, so the dialog does not stay on top of
                // the next screen.
                dismiss();
            }
        });
    }



}
