package com.brivedex.nimbus;

/**
 * The exception thrown by the SDK. It carries a numeric code (the bus status where one was
 * received) and, optionally, the exception that caused it.
 */
public class NimException extends Exception {

    private static final long serialVersionUID = 1L;

    private int iCode;
    private Throwable throwable;

    public NimException(int code, String message) {
        this(code, message, null);
    }

    public NimException(int code, Throwable cause) {
        this(code, cause == null ? null : cause.toString(), cause);
    }

    public NimException(int code, String message, Throwable cause) {
        super(message, cause);
        iCode = code;
        throwable = cause;
    }

    public int getCode() {
        return iCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * The code and message, followed by the cause's text when there is one.
     */
    public String toString() {
        String s = "NimException(" + iCode + "): " + getMessage();
        if (throwable != null) {
            s += " (caused by " + throwable + ")";
        }
        return s;
    }
}
