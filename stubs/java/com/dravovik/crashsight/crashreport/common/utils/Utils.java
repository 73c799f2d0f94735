// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {
    /** SHA-1 of the content as hex. */
    public static String getUniqueIdForContent(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    /** The tail of "logcat -d" (lines containing tagFilter only, when set), or null when logcat cannot run. */
    public static String readLogcatContent(Context context, int maxLen, String tagFilter) {
        try {
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime").redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (tagFilter == null || l.contains(tagFilter)) sb.append(l).append('\n');
                    if (sb.length() > maxLen) sb.delete(0, sb.length() - maxLen);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            ELog.warn(e);
            return null;
        }
    }

    /** Stack text of every live thread (or only the main one), keyed "name(id)". */
    public static Map<String, String> getJavaStacksOfThreads(int maxLen, boolean mainOnly) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (mainOnly && !t.getName().equals("main")) continue;
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement s : e.getValue()) {
                if (sb.length() >= maxLen) break;
                sb.append(s).append('\n');
            }
            m.put(t.getName() + "(" + t.getId() + ")", sb.toString());
        }
        return m;
    }

    /** Saves the activity's window as a PNG in the files dir; null when the context is no activity. */
    public static String screenShot(Context context) {
        if (!(context instanceof Activity)) return null;
        try {
            View v = ((Activity) context).getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bm));
            File f = new File(context.getFilesDir(), "crashSight_shot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            ELog.warn(e);
            return null;
        }
    }

    public static String getTime() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }
}
