/*
 * Stand-in for the networkevents library's ConnectivityStatus (not served by any registry): the
 * connection states that NetworkEvents reports.
 */
package com.github.pwittchen.networkevents.library;

/**
 * Connection state as read from ConnectivityManager. The *_HAS_INTERNET / *_HAS_NO_INTERNET
 * states are reported only when the internet check is enabled.
 */
public enum ConnectivityStatus {
    UNKNOWN,
    WIFI_CONNECTED,
    WIFI_CONNECTED_HAS_INTERNET,
    WIFI_CONNECTED_HAS_NO_INTERNET,
    MOBILE_CONNECTED,
    OFFLINE
}
