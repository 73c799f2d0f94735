// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

public class ELog {
    public static final String TAG = "CrashSight";

    private static void log(int level, String fmt, Object... args) {
        Log.println(level, TAG, args.length == 0 ? fmt : String.format(fmt, args));
    }

    public static void error(String fmt, Object... args) { log(Log.ERROR, fmt, args); }

    public static void error(Throwable t) { Log.e(TAG, "", t); }

    public static void warn(String fmt, Object... args) { log(Log.WARN, fmt, args); }

    public static void warn(Throwable t) { Log.w(TAG, t); }

    public static void info(String fmt, Object... args) { log(Log.INFO, fmt, args); }

    public static void debug(String fmt, Object... args) { log(Log.DEBUG, fmt, args); }
}
