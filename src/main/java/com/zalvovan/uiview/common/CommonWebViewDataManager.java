package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * CommonWebView's stored data: the kit version and, per URL, the day the user chose not to see it again.
 */
public class CommonWebViewDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    public static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static String getVersion(Context context) {
        return context == null ? "" : prefs(context).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        if (context != null) prefs(context).edit().putString(KEY_VERSION, version).apply();
    }

    /** Keeps {"date","url"} as url -> date, dropping the dates of other days (never the version). */
    public static void saveTransaction(Context context, JSONObject transaction) {
        if (context == null || transaction == null) return;
        // Days compare as eight-digit yyyyMMdd strings.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        SharedPreferences.Editor editor = prefs(context).edit();
        // The stored map is read before the put. Every entry whose value is not today's string is
        // removed, except the version key.
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (!KEY_VERSION.equals(e.getKey()) && !today.equals(e.getValue())) editor.remove(e.getKey());
        }
        // The stored date is the transaction's own; if it is not today's string, the next save
        // prunes it.
        editor.putString(transaction.optString("url"), transaction.optString("date")).apply();
    }

    /** The saved day for this URL, "" when none. */
    public static String loadTransactions(Context context, String url) {
        return context == null || url == null ? "" : prefs(context).getString(url, "");
    }
}
