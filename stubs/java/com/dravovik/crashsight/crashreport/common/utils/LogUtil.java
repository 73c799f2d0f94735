// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class LogUtil {
    /** The user log that the game writes; attached gzip-compressed to reports. */
    public static final StringBuffer userLog = new StringBuffer();

    public static byte[] getLogCompressBytes() {
        if (userLog.length() == 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(userLog.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }
}
