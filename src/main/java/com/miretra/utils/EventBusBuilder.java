/*
 * Supplies one process-wide BusWrapper that passes register, unregister and post straight to the
 * default greenrobot EventBus. It also builds NetworkEvents instances that publish through that
 * wrapper. The wrapper is created lazily by getBusWrapper and held in the single enum constant.
 * Every NetworkEvents builder only reads that field, so getBusWrapper must be called before
 * getNetworkEvents, or the result is null. The nested settings enum chooses which optional checks
 * are switched on: internet check, Wi-Fi scan, or both.
 */
package com.miretra.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.NetworkEvents;

import org.greenrobot.eventbus.EventBus;

public enum EventBusBuilder {
    INSTANCE;

    public static enum NetworkEventsSettings {
        INTERNET_CHECK,
        WIFI_SCAN,
        INTERNET_CHECK_AND_WIFI_SCAN
    }

    /**
     * Stays null until getBusWrapper first runs; the builders below test it but never create it.
     */
    private BusWrapper busWrapper;

    public BusWrapper getBusWrapper() {
        // Created on the first call only; later calls return the same wrapper.
        if (busWrapper == null) {
            busWrapper = buildBusWrapper(EventBus.getDefault());
        }
        return busWrapper;
    }

    /**
     * Dispatches on the settings value, and a null setting or an unlisted value gives a plain
     * NetworkEvents with no extra checks. Example: INTERNET_CHECK_AND_WIFI_SCAN chains
     * enableInternetCheck and then enableWifiScan on one instance.
     */
    public NetworkEvents getNetworkEvents(Context context, @Nullable NetworkEventsSettings networkEventsSettings) {
        NetworkEvents networkEvents;

        if (networkEventsSettings != null) {
            switch (networkEventsSettings) {
                case INTERNET_CHECK:
                    networkEvents = buildNetworkEventsWithInternetCheck(context);
                    break;
                case WIFI_SCAN:
                    networkEvents = buildNetworkEventsWithWifiScan(context);
                    break;
                case INTERNET_CHECK_AND_WIFI_SCAN:
                    networkEvents = buildNetworkEventsWithInternetCheckAndWifiScan(context);
                    break;
                default:
                    networkEvents = buildNetworkEvents(context);
            }
        } else {
            networkEvents = buildNetworkEvents(context);
        }

        return networkEvents;
    }

    /**
     * Adapts the given EventBus to the library's BusWrapper interface by forwarding each of the
     * three calls unchanged.
     */
    private BusWrapper buildBusWrapper(@NonNull final EventBus eventBus) {
        return new BusWrapper() {
            @Override
            public void register(Object object) {
                eventBus.register(object);
            }

            @Override
            public void unregister(Object object) {
                eventBus.unregister(object);
            }

            @Override
            public void post(Object event) {
                eventBus.post(event);
            }
        };
    }

    @Nullable
    private NetworkEvents buildNetworkEvents(Context context) {
        // Returns null when getBusWrapper has not yet been called, because this method does not
        // initialise the field.
        if (busWrapper != null) {
            return new NetworkEvents(context, busWrapper);
        }
        return null;
    }

    @Nullable
    private NetworkEvents buildNetworkEventsWithInternetCheck(Context context) {
        if (busWrapper != null) {
            return new NetworkEvents(context, busWrapper).enableInternetCheck();
        }
        return null;
    }

    @Nullable
    private NetworkEvents buildNetworkEventsWithWifiScan(Context context) {
        if (busWrapper != null) {
            return new NetworkEvents(context, busWrapper).enableWifiScan();
        }
        return null;
    }

    @Nullable
    private NetworkEvents buildNetworkEventsWithInternetCheckAndWifiScan(Context context) {
        if (busWrapper != null) {
            return new NetworkEvents(context, busWrapper).enableInternetCheck().enableWifiScan();
        }
        return null;
    }
}
