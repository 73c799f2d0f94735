// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash;

import android.content.Context;
import android.util.Log;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/** Stores crash reports as JSON files in files/crashSight_records/ and reads them back. */
public class CrashHandlerHelper {
    private final Context context;
    /** The game's crash callback; it may add user key-values before they are copied. */
    public Consumer<CrashDetailBean> userCallback;

    public CrashHandlerHelper(Context context) { this.context = context; }

    public void setCrashUuid(CrashDetailBean bean) { bean.crashId = UUID.randomUUID().toString(); }

    public void handleUserCallback(CrashDetailBean bean) {
        if (userCallback != null) userCallback.accept(bean);
    }

    public static void printCrashLog(String type, String time, String process, String thread, String stack, CrashDetailBean bean) {
        Log.e(ELog.TAG, "#++++++++++ " + type + " ++++++++++#\n# CRASH TIME: " + time + "\n# PROCESS: " + process
                + "\n# THREAD: " + thread + (bean != null ? "\n# ID: " + bean.crashId : "") + "\n" + stack);
    }

    public boolean handleCrashBean(CrashDetailBean bean, int sigCode) { return store(context, bean); }

    /** There is no CrashSight server here: the report is only logged as not uploaded. */
    public void uploadCrash(CrashDetailBean bean, long waitMs, boolean now) {
        ELog.error("no upload server, report %s not uploaded", bean.crashId);
    }

    public void onCrashHandleEnd(CrashDetailBean bean) { ELog.info("crash %s handled", bean.crashId); }

    static File dir(Context c) { return new File(c.getFilesDir(), "crashSight_records"); }

    public static boolean store(Context c, CrashDetailBean b) {
        try {
            JSONObject o = new JSONObject();
            for (Field f : CrashDetailBean.class.getFields()) {
                Object v = f.get(b);
                if (v instanceof byte[]) v = Base64.getEncoder().encodeToString((byte[]) v);
                else if (v instanceof Map) v = new JSONObject((Map<?, ?>) v);
                else if (v instanceof List) v = new JSONArray((List<?>) v);
                o.put(f.getName(), v);
            }
            dir(c).mkdirs();
            Files.write(new File(dir(c), b.crashId + ".json").toPath(), o.toString().getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            ELog.error(e);
            return false;
        }
    }

    /** Every stored report. */
    public static List<CrashDetailBean> loadStored(Context c) throws Exception {
        List<CrashDetailBean> out = new ArrayList<>();
        File[] files = dir(c).listFiles();
        if (files == null) return out;
        for (File file : files) {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            CrashDetailBean b = new CrashDetailBean();
            for (Field f : CrashDetailBean.class.getFields()) {
                Object v = o.opt(f.getName());
                if (v == null) continue;
                if (f.getType() == byte[].class) v = Base64.getDecoder().decode((String) v);
                else if (v instanceof JSONObject) {
                    Map<String, String> m = new HashMap<>();
                    for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
                        String key = k.next();
                        m.put(key, ((JSONObject) v).getString(key));
                    }
                    v = m;
                } else if (v instanceof JSONArray) {
                    ArrayList<String> l = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(((JSONArray) v).getString(i));
                    v = l;
                } else if (f.getType() == long.class) v = ((Number) v).longValue();
                else if (f.getType() == int.class) v = ((Number) v).intValue();
                f.set(b, v);
            }
            out.add(b);
        }
        return out;
    }
}
