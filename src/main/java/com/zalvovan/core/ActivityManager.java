/*
 * Process-wide holder of the current activity and its application context, both set through
 * setActivity.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's current activity and the application context.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private Activity activity;
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // Clearing the activity with null keeps the last application context, so
        // getApplicationContext still works afterwards.
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
