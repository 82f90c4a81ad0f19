/*
 * Single callback that fires when a vertical option is chosen.
 */
package com.miretra.interfaces;

public interface VerticalSelectionListener {
    void onVerticalOptionSelected();
}
