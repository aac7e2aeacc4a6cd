/*
 * Wrappers around android.util.Log that write only while the static isDebug flag is true; it
 * starts false, so nothing is logged until setDebug(true) is called.
 */
package com.cl253.smssdk.util;

import android.util.Log;

public class MLog {

    /**
     * Process-wide switch shared by every caller.
     */
    private static boolean isDebug = false;

    public static boolean getDebug() {
        return isDebug;
    }

    public static void setDebug(boolean d) {
        isDebug = d;
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
