/*
 * Single callback that fires when a connection is restored.
 */
package com.miretra.listeners;

public interface OnConnectionRestoredListener {
    void onConnectionRestored();
}
