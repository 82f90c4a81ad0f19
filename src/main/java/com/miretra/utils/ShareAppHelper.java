package com.miretra.utils;

/**
 * The app module's share helper: init() installs it as the instance ShareHelper.getInstance()
 * hands out.
 */
public class ShareAppHelper extends ShareHelper {

    public static void init() {
        if (!(_instance instanceof ShareAppHelper)) {
            _instance = new ShareAppHelper();
        }
    }
}
