/*
 * Offers a Facebook login retry through an alert dialog built from an inflated layout, with one
 * button that starts Facebook login again with the login activity's read permissions and another
 * that cancels. Cancelling records funnel events chosen by the passed dialog's argument flags,
 * logs out of Facebook and closes that dialog's loading indicator.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.fragments.AbstractLoginDialog;

import java.util.HashMap;
import java.util.Map;

public class MiretraAlertDialog extends AbstractLoginDialog {

    @Override
    public int getActivityTheme() {
        return 0;
    }

    @Override
    public void closeLoadingDialog() {

    }

    public void onCancel(final AbstractLoginDialog loginDialog) {

        Map<String, String> props = new HashMap<>();
        props.put("result", "cancel");
        // The two flags are checked independently, so a dialog with both set records both events,
        // each with result "cancel". A null dialog skips tracking and closing but still logs out.
        if (loginDialog != null && loginDialog.getArguments().getBoolean("fromPublisher", false)) {
            TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", props);
        }
        if (loginDialog != null && loginDialog.getArguments().getBoolean("fromSendMessage", false)) {
            TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", props);
        }
        Log.d(MiretraLoginActivity.class.getSimpleName(), "onCancel");
        // Clears the Facebook session before closing the loading dialog.
        LoginManager.getInstance().logOut();
        if (loginDialog != null) {
            loginDialog.closeLoadingDialog();
        }
    }

    public void createDialog(Context context, LayoutInflater inflater, final AbstractLoginDialog loginDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(inflater.inflate(com.miretra.base.R.layout.dialog_login_facebook_no_email, null));
        builder.setMessage(R.string.M9OAUT)
                .setPositiveButton(R.string.MF9WD3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (loginDialog != null) {
                            // The retry is started from the passed dialog; with no dialog the
                            // button only dismisses.
                            LoginManager.getInstance().logInWithReadPermissions(loginDialog, MiretraLoginActivity.READ_PERMISSIONS);
                        }
                    }
                })
                .setNegativeButton(R.string.MTR7WG, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onCancel(loginDialog);
                    }
                });
        builder.create();
        // show() builds and displays the dialog from the builder.
        builder.show();
    }
}
