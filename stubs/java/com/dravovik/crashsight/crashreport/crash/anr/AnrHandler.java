// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.anr;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.dravovik.crashsight.crashreport.common.info.AppInfo;
import com.dravovik.crashsight.crashreport.crash.CrashDetailBean;
import com.dravovik.crashsight.crashreport.crash.CrashHandlerHelper;

import java.util.UUID;

/** Records each ANR the native library reports as a stored report of type 3 (no trace-file analysis). */
public class AnrHandler {
    private static final AnrHandler INSTANCE = new AnrHandler();
    public volatile boolean processing;

    public static AnrHandler getInstance() { return INSTANCE; }

    public void processAnr(Context context, int pid) { record(context, pid, "ANR"); }

    public void processCustomAnr(Context context) { record(context, Process.myPid(), "CUSTOM_ANR"); }

    private void record(Context context, int pid, String type) {
        processing = true;
        try {
            CrashDetailBean b = new CrashDetailBean();
            b.crashId = UUID.randomUUID().toString();
            b.type = 3;
            b.exceptionType = type;
            b.exceptionTime = System.currentTimeMillis();
            b.processName = AppInfo.getProcessName(context, pid);
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) sb.append(e).append('\n');
            b.exceptionStack = sb.toString();
            CrashHandlerHelper.store(context, b);
        } finally {
            processing = false;
        }
    }
}
