package jp.selvania.chirami5.utils;

import android.util.Log;

/**
 * Log output of the app, passed on to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Verbose level, with the same tag and message.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
