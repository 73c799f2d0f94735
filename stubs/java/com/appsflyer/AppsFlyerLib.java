/*
 * Stand-in for the AppsFlyer SDK's old API (v4/v5, startTracking/trackEvent), which no registry serves in that form.
 * It keeps each tracked event ("devKey|eventName|values") in place of sending it to AppsFlyer.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public static final List<String> events = new ArrayList<>();
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    /** An event before startTracking is dropped, as the SDK does. */
    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> values) {
        if (devKey == null) {
            Log.w("AppsFlyer", "trackEvent before startTracking: " + eventName);
            return;
        }
        events.add(devKey + "|" + eventName + "|" + values);
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + values);
    }
}
