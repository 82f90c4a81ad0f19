/*
 * Single callback that fires when verticals data has arrived.
 */
package com.miretra.listeners;

public interface OnVerticalsArrivedListener {
    void onVerticalsArrived();
}
