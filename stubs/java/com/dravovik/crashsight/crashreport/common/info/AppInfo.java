// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;

public class AppInfo {
    /** The name of the process with this pid, or the pid as text when unknown. */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        }
        return String.valueOf(pid);
    }
}
