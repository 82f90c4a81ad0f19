/*
 * Two callbacks that report zoom in a positive or negative direction.
 */
package com.miretra.interfaces;

public interface ImageZoomListener {
    void onPositiveZoom();
    void onNegativeZoom();
}
