/*
 * Wraps android.util.Log behind one static switch that starts off, so nothing is written until
 * setEnabled(true) is called. Each method returns Log's result when logging is enabled and 0
 * otherwise. A caller therefore cannot tell a suppressed message from one for which Log reported
 * zero.
 */
package com.selvavia.ad;

import android.util.Log;

public class AdLog {
    private static boolean enabled = false;

    /**
     * Takes effect for every later call in this process. Call it before GameSpaceSdk.init to see
     * logs from setup and service binding.
     */
    public static void setEnabled(boolean enabled) {
        AdLog.enabled = enabled;
    }

    public static int logVerbose(String tag, String msg) {
        if (enabled) {
            return Log.v(tag, msg);
        }

        return 0;
    }

    public static int logVerbose(String tag, String msg, Throwable e) {
        if (enabled) {
            return Log.v(tag, msg, e);
        }

        return 0;
    }
    public static int logDebug(String tag, String msg) {
        if (enabled) {
            return Log.d(tag, msg);
        }

        return 0;
    }
    public static int logDebug(String tag, String msg, Throwable e) {
        if (enabled) {
            return Log.d(tag, msg, e);
        }

        return 0;
    }
    public static int logInfo(String tag, String msg) {
        if (enabled) {
            return Log.i(tag, msg);
        }

        return 0;
    }
    public static int logInfo(String tag, String msg, Throwable e) {
        if (enabled) {
            return Log.i(tag, msg, e);
        }

        return 0;
    }
    public static int logWarn(String tag, String msg) {
        if (enabled) {
            return Log.w(tag, msg);
        }

        return 0;
    }
    public static int logWarn(String tag, String msg, Throwable e) {
        if (enabled) {
            return Log.w(tag, msg, e);
        }

        return 0;
    }

    public static int logError(String tag, String msg) {
        if (enabled) {
            return Log.e(tag, msg);
        }

        return 0;
    }
    public static int logError(String tag, String msg, Throwable e) {
        if (enabled) {
            return Log.e(tag, msg, e);
        }

        return 0;
    }
}
