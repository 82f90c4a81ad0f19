/*
 * Shows a prompt to install the full app, with a configurable message, title and image, an install
 * button, and a build-version line that a repeated tap reveals. onCreateView reads the three
 * fields once, so the setters must be called before the view is created; later calls do not change
 * the text or image already shown. The install button delegates to the inherited
 * showInstallPrompt.
 */
package com.miretra.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.miretra.base.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallAppFragment extends BaseFragment {

    private View rootView;
    /**
     * Default texts, used when the setters are not called before the view is created.
     */
    private String installMessage = "Install the app to view your messages*";
    private String installTitle = "Messages*";
    private @DrawableRes
    int installImageRes = R.drawable.outline_chat_white_36;

    private int versionCounter = 0;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(com.miretra.home.R.layout.fragment_install_app, container, false);

        ((TextView) rootView.findViewById(com.miretra.home.R.id.btn_install_text)).setText(getString(R.string.MYQWR4) + " (9MB)");

        rootView.findViewById(com.miretra.home.R.id.install_button_2)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InstallAppFragment.this.showInstallPrompt();
                    }
                });

        ((TextView) rootView.findViewById(com.miretra.home.R.id.install_message)).setText(installMessage);
        ((ImageView) rootView.findViewById(com.miretra.home.R.id.install_image)).setImageDrawable(ContextCompat.getDrawable(getActivity(), installImageRes));
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(installTitle);

        // Runs after rootView is assigned, since it looks up views in it.
        setVersionText();

        return rootView;
    }

    public void setMessageText(String messageText) {
        this.installMessage = messageText;
    }

    public void setMessageTitle(String title) {
        this.installTitle = title;
    }

    public void setMessageImage(@DrawableRes int image) {
        this.installImageRes = image;
    }

    /**
     * Writes the version name and code, then a fixed timestamp formatted as yyyyMMddHHmm in the
     * device's default time zone. If the package lookup throws NameNotFoundException, the error is
     * printed and the text keeps its layout value, but the tap listener is still attached.
     */
    private void setVersionText() {
        //Seteamos la version del build
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            int versionNumber = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;

            TextView versionText = (TextView) rootView.findViewById(com.miretra.home.R.id.version_text);

            versionText.setText("Miretra Instant Ver. " + versionName + " (" + versionNumber + ")");

            // A constant millisecond timestamp, not the current time, so this line is the same on
            // every launch.
            Date dateVerToVerify = new Date(1565097428097L);
            versionText.append("\n" + new SimpleDateFormat("yyyyMMddHHmm").format(dateVerToVerify));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        rootView.findViewById(com.miretra.home.R.id.back_layout_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter never resets, so the fifth tap and every later one show the version
                // text; the count lives only as long as this fragment instance.
                versionCounter++;
                if (versionCounter >= 5)
                    rootView.findViewById(com.miretra.home.R.id.version_text).setVisibility(View.VISIBLE);
            }
        });
    }
}
