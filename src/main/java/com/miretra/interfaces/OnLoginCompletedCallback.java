/*
 * Single callback that is invoked with a Context once login completes.
 */
package com.miretra.interfaces;

import android.content.Context;

public interface OnLoginCompletedCallback {
    void call(Context activity);
}
