/*
 * Error-level logging to android.util.Log under a default tag or a caller's tag, silenced entirely
 * unless DEBUG is set.
 */
package com.zenlara.qdriver.netty;

import android.util.Log;

/**
 * The module's log: writes to android.util.Log, and only while DEBUG is on.
 */
public class NLog {
    private static final String TAG = "QDriverNetty";
    /**
     * Off by default; being public and not final, any code can switch logging on or off at run
     * time.
     */
    public static boolean DEBUG = false;

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String msg, Throwable t) {
        if (DEBUG) {
            Log.e(TAG, msg, t);
        }
    }
}
