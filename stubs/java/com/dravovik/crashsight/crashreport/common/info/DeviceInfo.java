// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceInfo {
    /** MemAvailable of /proc/meminfo in bytes, -1 when unreadable. */
    public static long getRamAvailSize() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String l; (l = r.readLine()) != null; ) {
                if (l.startsWith("MemAvailable:")) return Long.parseLong(l.replaceAll("\\D", "")) * 1024;
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    public static long getRomAvailSize() { return Environment.getDataDirectory().getUsableSpace(); }

    public static long getFreeSdCard() { return Environment.getExternalStorageDirectory().getUsableSpace(); }
}
