package com.sonyericsson.android.camera3d.util;

import android.util.Log;

/**
 * Log output of the camera application, over android.util.Log.
 * A message given in several parts is joined before it is logged.
 */
public class CameraLogger {

    private CameraLogger() {
    }

    /** Logs a debug message. */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Logs a debug message given in parts. */
    public static void d(String tag, String msg, Object... parts) {
        Log.d(tag, join(msg, parts));
    }

    /** Logs a warning message. */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** Logs a warning message with a throwable. */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    /** Logs an error message. */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Logs an error message with a throwable. */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Logs an error message given in parts. */
    public static void e(String tag, String msg, Object... parts) {
        Log.e(tag, join(msg, parts));
    }

    private static String join(String msg, Object[] parts) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
