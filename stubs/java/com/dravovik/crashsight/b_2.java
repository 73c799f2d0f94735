// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight;

public class b_2 {
    /** File-name prefix of the native dump files in app_crashSight/. */
    public static String b() { return ""; }
}
