// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.jni;

/** Holds the directory where the native library writes its crash records. */
public class NativeCrashHandler {
    private static NativeCrashHandler instance;
    private final String dumpFilePath;

    public NativeCrashHandler(String dumpFilePath) {
        this.dumpFilePath = dumpFilePath;
        instance = this;
    }

    public static NativeCrashHandler getInstance() { return instance; }

    public String getDumpFilePath() { return dumpFilePath; }
}
