/*
 * Callbacks for network connectivity being lost and being restored.
 */
package com.miretra.interfaces;

public interface InternetRequester {
    void onConnectionLost();
    void onConnectionRestored();
}
