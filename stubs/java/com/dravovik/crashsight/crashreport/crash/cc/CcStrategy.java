// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.cc;

/** Switches of the crash handling, with their defaults. */
public enum CcStrategy {
    IS_GENERATE_CRASH_MINIDUMP(true), ENABLE_CRASH_UNWIND_FULL_STACKTRACE(true), DISABLE_LOGCAT(false),
    ENABLE_GET_PTHREAD_KEY_COUNT(false), IS_OPEN_ABORT_MSG(true), IS_OPEN_UPLOAD_MMAP(true);

    public boolean value;

    CcStrategy(boolean value) { this.value = value; }

    public boolean getValue() { return value; }
}
