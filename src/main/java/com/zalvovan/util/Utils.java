/*
 * Stateless helpers the SDK calls from anywhere, apart from the advertising-ID switch. Resource
 * lookups go by name through getIdentifier, and metadata reads the manifest's application
 * meta-data. Device and network helpers read system services and return a fixed fallback when a
 * context or service is missing. toMap and toList convert org.json trees recursively into plain
 * maps, lists and values.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers of the SDK: resources by name, metadata, device and network facts, JSON conversion.
 */
public class Utils {
    private static boolean advertisingIdEnabled = true;

    public interface AdvertisingIdCallback {
        void onReceived(String advertisingID);
    }

    public static int getResourceId(Context context, String type, String name) {
        // 0 when no resource of that type and name exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) { return getResourceId(context, "id", name); }
    public static int getLayoutId(Context context, String name) { return getResourceId(context, "layout", name); }
    public static int getStringId(Context context, String name) { return getResourceId(context, "string", name); }
    public static int getDrawableId(Context context, String name) { return getResourceId(context, "drawable", name); }

    public static int dpToPixel(float dp, Context context) {
        // Rounded to the nearest pixel, e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static Bundle getMetaData(Context context) {
        // null for a null context, a package that is not found, or an app without meta-data.
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData != null ? metaData.get(key) : null;
        // Any meta-data type is turned into text, e.g. an integer 123 becomes "123"; a missing key
        // gives null.
        return value != null ? value.toString() : null;
    }

    public static int getMetaDataInteger(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // 0 when the key is missing, when there is no meta-data, or when the value is not an
        // integer.
        return metaData != null ? metaData.getInt(key, 0) : 0;
    }

    public static boolean containsClass(String className) {
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void setAdvertisingIdEnabled(boolean enabled) {
        advertisingIdEnabled = enabled;
    }

    /** No advertising-ID provider is built in: the callback gets null, also when the ID is disabled. */
    public static void getAdvertisingId(Context context, AdvertisingIdCallback callback) {
        callback.onReceived(null);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getTimeZoneOnLog() {
        // The raw offset ignores daylight saving, e.g. -12600000 ms is -210 minutes, giving
        // "-03:30", and 32400000 ms gives "+09:00".
        int offsetMinutes = TimeZone.getDefault().getRawOffset() / 60000;
        return String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    public static String getNetwork(Context context) {
        // The result is one of "unknown" (no context), "none" (no connected network), "wifi" or
        // "mobile".
        if (context == null) {
            return "unknown";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getNetworkOperator(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // null when there is no context or no telephony service.
        return manager != null ? manager.getNetworkOperatorName() : null;
    }

    public static String getScreenSize(Activity activity) {
        if (activity == null) {
            return "";
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width by height in pixels, e.g. "1080x2340".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package info cannot be read.
            return "";
        }
    }

    public static boolean isAvailableIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // True when at least one activity can view the URL.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean checkPermission(Context context, String permission) {
        // Checks the calling process or this app, so inside the app it reports the app's own
        // grant.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getClipData(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager != null ? manager.getPrimaryClip() : null;
        // Only the first clip item's text is read; an empty, missing or non-text clip gives "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap, so the JSON key order is not kept.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJSON(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJSON(array.get(i)));
        }
        return list;
    }

    /**
     * Nested objects and arrays are converted in turn, and JSONObject.NULL becomes null; strings,
     * numbers and booleans pass through as they are.
     */
    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
