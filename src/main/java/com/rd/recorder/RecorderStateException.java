package com.rd.recorder;

/**
 * thrown when a recorder can't change its state
 */
public class RecorderStateException extends Exception {

    private final int code;

    public RecorderStateException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
