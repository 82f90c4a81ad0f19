/*
 * Brand entry whose name always comes from a string resource.
 */
package com.miretra.models;

import com.miretra.BaseApplication;
import com.miretra.base.R;

public class CarBrandAny extends CarBrand {

    public String getName() {
        return BaseApplication.getContext().getString(R.string.MC0RS2);
    }
}
