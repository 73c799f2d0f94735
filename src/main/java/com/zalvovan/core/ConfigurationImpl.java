/*
 * Loads string settings from the app's nmconfiguration XML resource into one shared map and lets
 * callers read them or replace them at run time. The file is parsed on the first getInstance call
 * that finds an application context. Each element's name becomes a key and its trimmed text
 * becomes the value. The named getters and setGMC2Url are thin wrappers over get and set.
 */
package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the SDK settings of res/xml/nmconfiguration.xml (one element per key); setters override them at run time.
 */
public class ConfigurationImpl {
    public static final String TAG = "Configuration";
    public static final String SDK_VERSION = "4.6.0";

    private static final ConfigurationImpl instance = new ConfigurationImpl();
    private final Map<String, String> values = new HashMap<>();
    private boolean loaded = false;

    public static ConfigurationImpl getInstance() {
        instance.load(ActivityManager.getInstance().getApplicationContext());
        return instance;
    }

    private synchronized void load(Context context) {
        if (loaded || context == null) {
            return;
        }
        // Set before the resource lookup, so a missing or unparsable file is tried only once. A
        // null context returns before this line, so a later getInstance call tries again.
        loaded = true;
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found");
            return;
        }
        try {
            XmlPullParser parser = context.getResources().getXml(id);
            String name = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (type == XmlPullParser.TEXT && name != null && !values.containsKey(name)) {
                    values.put(name, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail: " + e);
        }
    }

    public synchronized String get(String key) { return values.get(key); }
    public synchronized void set(String key, String value) { values.put(key, value); }

    public String getGameCode() { return get("gameCode"); }
    public String getZone() { return get("zone"); }
    public String getMarket() { return get("market"); }
    public String getLanguage() { return get("language"); }
    public String getGMC2Url() { return get("gmc2Url"); }
    public void setGMC2Url(String url) { set("gmc2Url", url); }
}
