/*
 * Single callback that forces an ID level, which may be null.
 */
package com.miretra.interfaces;

import androidx.annotation.Nullable;

public interface IdVerificationListener {
    void onForceIdLevel(@Nullable Integer idLevel);
}
