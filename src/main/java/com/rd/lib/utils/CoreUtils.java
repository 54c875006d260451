package com.rd.lib.utils;

import android.os.Build;

public class CoreUtils {

    /**
     * the running SDK is 18 (Jelly Bean MR2) or later
     */
    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
