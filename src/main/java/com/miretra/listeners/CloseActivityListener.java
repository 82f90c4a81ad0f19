/*
 * Single callback that asks the implementer to close its activity.
 */
package com.miretra.listeners;

public interface CloseActivityListener {
    void closeActivity();
}
