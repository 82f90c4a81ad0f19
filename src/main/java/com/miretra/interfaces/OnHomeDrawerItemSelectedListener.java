/*
 * Receives the WrappedQuery for a selected home drawer item.
 */
package com.miretra.interfaces;

import com.miretra.models.WrappedQuery;

public interface OnHomeDrawerItemSelectedListener {
    void onHomeDrawerItemSelected(WrappedQuery rawQuery);
}
