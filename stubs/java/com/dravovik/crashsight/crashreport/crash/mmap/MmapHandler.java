// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.mmap;

import android.content.Context;

import java.io.File;

/** Memory records that the native library writes into app_crashSight_mmap/. */
public class MmapHandler {
    private final File dir;

    private MmapHandler(Context context) { dir = context.getDir("crashSight_mmap", Context.MODE_PRIVATE); }

    public static MmapHandler getInstance(Context context) { return context == null ? null : new MmapHandler(context); }

    public void deleteMemoryRecords() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
