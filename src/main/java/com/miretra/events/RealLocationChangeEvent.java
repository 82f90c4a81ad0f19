/*
 * No data; receiving this type is the whole content.
 */
package com.miretra.events;

public class RealLocationChangeEvent {
    public RealLocationChangeEvent() {
    }
}
