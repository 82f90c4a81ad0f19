/*
 * An empty, deprecated class with no members or behavior.
 */
package com.miretra.adapters;

@Deprecated
public class ZoomablePhotoAdapter {
}
