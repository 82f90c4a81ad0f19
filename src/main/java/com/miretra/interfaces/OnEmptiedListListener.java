/*
 * Single callback that is notified when a list has been emptied.
 */
package com.miretra.interfaces;

public interface OnEmptiedListListener {
    void onEmptiedList();
}
