// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash;

import com.dravovik.crashsight.crashreport.crash.anr.AnrHandler;

public class CrashManager {
    public static int MAX_CRASH_LOG_LENGTH = 30000;
    public static int MAX_CRASH_STACK_LENGTH = 30000;
    /** Only logcat lines containing this text are kept; null keeps all. */
    public static String LOG_TAG_FILTER = null;
    /** Over-long logs keep their start when true, their end otherwise. */
    public static boolean keepPreLog = false;
    private static final CrashManager INSTANCE = new CrashManager();

    public static CrashManager getInstance() { return INSTANCE; }

    public boolean isProcessingAnr() { return AnrHandler.getInstance().processing; }
}
