package com.miretra.jobs;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Lets android.widget.Filter run as on a device, filtering on its own worker thread and
 * publishing on the caller's, instead of Robolectric's filtering on the calling thread (the
 * location search awaits its autocomplete task there, which the main thread may not do).
 */
@Implements(Filter.class)
public class BackgroundFilterShadow {
}
