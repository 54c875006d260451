package com.rd.recorder;

/**
 * a native error number, the result it maps to, and the native error line
 */
public class ErrorInfo {

    public final int code;
    public final int result;
    public final String message;
    public final int line;

    public ErrorInfo(int code, int result, String message) {
        this(code, result, message, 0);
    }

    public ErrorInfo(int code, int result, String message, int line) {
        this.code = code;
        this.result = result;
        this.message = message;
        this.line = line;
    }
}
