/*
 * Stand-in for the networkevents library's ConnectivityChanged event (not served by any
 * registry): posted by NetworkEvents when the connection state changes.
 */
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

/**
 * Event posted on the bus with the new connection state.
 */
public class ConnectivityChanged {

    private final ConnectivityStatus connectivityStatus;

    public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }
}
