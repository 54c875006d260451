/*
 * Writes each line to the Android log at info level under the fixed tag RecordLogger.
 */
package com.rd.recorder.log;

import com.rd.lib.utils.LogUtil;

public class RecordLogger {

    private static final String TAG = "RecordLogger";

    public static void writeLog(String line) {
        LogUtil.i(TAG, line);
    }
}
