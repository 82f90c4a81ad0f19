/*
 * Stand-in for the networkevents library's NetworkEvents (not served by any registry): reads the
 * real connection state from ConnectivityManager, listens for CONNECTIVITY_ACTION broadcasts and
 * posts a ConnectivityChanged event on the given bus whenever the state changes.
 */
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

/**
 * Posts ConnectivityChanged on the bus between register() and unregister(). The state at
 * register() is taken as the known one, so only later changes are posted.
 */
public class NetworkEvents {

    private static final String TAG = "NetworkEvents";

    private final Context context;
    private final BusWrapper busWrapper;
    private boolean internetCheckEnabled;
    private ConnectivityStatus lastStatus = ConnectivityStatus.UNKNOWN;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityStatus status = readStatus();
            if (status != lastStatus) {
                lastStatus = status;
                Log.d(TAG, "connectivity changed: " + status);
                busWrapper.post(new ConnectivityChanged(status));
            }
        }
    };

    public NetworkEvents(Context context, BusWrapper busWrapper) {
        this.context = context;
        this.busWrapper = busWrapper;
    }

    /**
     * Wi-Fi connections are then reported as having or not having internet, from whether the
     * system validated the active network.
     */
    public NetworkEvents enableInternetCheck() {
        internetCheckEnabled = true;
        return this;
    }

    /**
     * Accepted for the callers' chain; no Wi-Fi scan events are posted, as nothing subscribes to
     * them.
     */
    public NetworkEvents enableWifiScan() {
        return this;
    }

    public void register() {
        if (registered) {
            return;
        }
        lastStatus = readStatus();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }

    private ConnectivityStatus readStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return ConnectivityStatus.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.OFFLINE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            if (!internetCheckEnabled) {
                return ConnectivityStatus.WIFI_CONNECTED;
            }
            return hasValidatedInternet(cm)
                    ? ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET
                    : ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET;
        }
        return ConnectivityStatus.MOBILE_CONNECTED;
    }

    /**
     * Before API 23 there is no validation state, so a connected network counts as online.
     */
    private boolean hasValidatedInternet(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return true;
        }
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
