/*
 * Creating an instance makes GeolocationManager save the selected country code.
 */
package com.miretra.events;

import com.miretra.utils.GeolocationManager;

public class FiltersChangeLocationEvent {
    public FiltersChangeLocationEvent() {
        GeolocationManager.INSTANCE.saveSelectedCountryCode();
    }
}
