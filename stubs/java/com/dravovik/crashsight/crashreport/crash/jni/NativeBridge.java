// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.jni;

public class NativeBridge {
    private static final NativeBridge INSTANCE = new NativeBridge();

    public static NativeBridge getInstance() { return INSTANCE; }

    /** Needs the native library; without it the count is unknown (-1). */
    public int getPthreadKeyCount() { return -1; }
}
