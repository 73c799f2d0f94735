/*
 * Stand-in for the Facebook SDK 3.x app-events logger (com.facebook.AppEventsLogger). It keeps each app
 * activation and deactivation ("activateApp <package>") in place of sending it to Facebook.
 */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> events = new ArrayList<>();

    public static synchronized void activateApp(Context context) {
        events.add("activateApp " + context.getPackageName());
    }

    public static synchronized void deactivateApp(Context context) {
        events.add("deactivateApp " + context.getPackageName());
    }
}
