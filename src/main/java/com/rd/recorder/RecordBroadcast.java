/*
 * Builds the Intent that reports a recording's outcome: every Intent has ACTION plus the recorder
 * id and record type, and the four-argument form builds on the two-argument one to add the result
 * code and info text.
 */
package com.rd.recorder;

import android.content.Intent;

/**
 * the broadcast that tells a recording's result
 */
public class RecordBroadcast {

    /**
     * Receivers match on this action; the test reads the result and info through the literal keys
     * "result" and "result_info", so changing those values breaks it.
     */
    public static final String ACTION = "com.rd.recorder.action.RECORD_RESULT";
    public static final String EXTRA_RECORDER_ID = "recorder_id";
    public static final String EXTRA_RECORD_TYPE = "record_type";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_RESULT_INFO = "result_info";

    public static Intent create(int recorderId, int recordType) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_RECORDER_ID, recorderId);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        return intent;
    }

    public static Intent create(int recorderId, int recordType, int result, String info) {
        Intent intent = create(recorderId, recordType);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_INFO, info);
        return intent;
    }
}
