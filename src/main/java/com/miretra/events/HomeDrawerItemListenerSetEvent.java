/*
 * Carries one home drawer item listener; the constructor always replaces the null initializer with
 * its argument.
 */
package com.miretra.events;

import com.miretra.interfaces.OnHomeDrawerItemSelectedListener;

public class HomeDrawerItemListenerSetEvent {

    public OnHomeDrawerItemSelectedListener listener = null;

    public HomeDrawerItemListenerSetEvent(OnHomeDrawerItemSelectedListener listener) {
        this.listener = listener;
    }
}
