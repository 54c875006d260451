package com.rd.lib.utils;

import android.graphics.ImageFormat;
import android.os.Build;

public class DeviceSupportUtils {

    /**
     * the format this device's camera hands frames in: camera2's ImageReader from SDK 21, NV21 before
     */
    public static int getImageReaderFormat() {
        return Build.VERSION.SDK_INT >= 21 ? ImageFormat.YUV_420_888 : ImageFormat.NV21;
    }
}
