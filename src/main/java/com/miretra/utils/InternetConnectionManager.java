/*
 * Reports whether the active network is connected; the no-connection message is read from
 * resources once, when INSTANCE is first created.
 */
package com.miretra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miretra.BaseApplication;
import com.miretra.base.R;

public enum  InternetConnectionManager {
    INSTANCE;

    public String NO_CONNECTION_MESSAGE = BaseApplication.getContext().getResources().getString(R.string.MEKM2D);

    public boolean isThereConnection() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
