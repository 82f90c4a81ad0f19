/*
 * Marks the app-wide Glide module so that Glide's annotation processor generates its API.
 */
package com.miretra;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MiretraGlideModule extends AppGlideModule {
    public MiretraGlideModule() {
        super();
    }
}
