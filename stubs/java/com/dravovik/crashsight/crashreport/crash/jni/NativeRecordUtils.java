// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.jni;

import java.io.File;
import java.nio.file.Files;

/** Reads the record files the native library leaves in its dump directory. */
public class NativeRecordUtils {
    public static final String RECORD_NAME = "rqd_record.eup";
    public static final String BACKUP_RECORD_NAME = "backup_record.txt";

    private static String read(String path) {
        try {
            return path == null ? null : new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The native record of the dump directory, then the tombstone file; null when neither is readable. */
    public static String getNativeCrashInfos(String traceFile, String tombName) {
        String rec = traceFile == null ? null : read(new File(traceFile, RECORD_NAME).getPath());
        String tomb = read(tombName);
        if (rec == null) return tomb;
        return tomb == null ? rec : rec + "\n" + tomb;
    }

    public static String getBackupRecordPath(String traceFile) {
        File f = traceFile == null ? null : new File(traceFile, BACKUP_RECORD_NAME);
        return f != null && f.exists() ? f.getAbsolutePath() : null;
    }

    /** The log file at path, lines containing tagFilter only (when set), cut to maxLen from its start or end. */
    public static String getRecordedSysLog(String path, int maxLen, String tagFilter, boolean keepPre) {
        String log = read(path);
        if (log == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String l : log.split("\n")) if (tagFilter == null || l.contains(tagFilter)) sb.append(l).append('\n');
        if (sb.length() <= maxLen) return sb.toString();
        return keepPre ? sb.substring(0, maxLen) : sb.substring(sb.length() - maxLen);
    }

    /** Drops the NUL characters the native side may leave in stack text. */
    public static String cleanStack(String stack) { return stack == null ? null : stack.replace("\0", ""); }

    /** Deletes the native record of the dump directory, and the backup record too when all is set. */
    public static void deleteRecord(boolean all, String traceFile) {
        if (traceFile == null) return;
        new File(traceFile, RECORD_NAME).delete();
        if (all) new File(traceFile, BACKUP_RECORD_NAME).delete();
    }
}
