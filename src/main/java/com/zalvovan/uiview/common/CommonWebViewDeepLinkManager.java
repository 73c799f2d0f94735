package com.zalvovan.uiview.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

/**
 * Deep links between the SDK's kits: nm<gameCode>://<kit>/<command>, opened as view intents.
 */
public class CommonWebViewDeepLinkManager {
    private static final String TAG = CommonWebViewDeepLinkManager.class.getName();
    public static final String HOST = "commonwebview";

    public static String getScheme() {
        // Built on each call from the current game code; for example, code "abc" gives "nmabc".
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    /** Tells the kit that opened CommonWebView to close itself. */
    public static Uri getCloseUri(String kit) {
        // Builds nm<gameCode>://<kit>/close.
        return new Uri.Builder().scheme(getScheme()).authority(kit).path("close").build();
    }

    /** Tells the kit that opened CommonWebView that it has closed. */
    public static Uri getCallbackUri(String kit) {
        return new Uri.Builder().scheme(getScheme()).authority(kit).path("callback").build();
    }

    public static Uri getRewardedUri() {
        // Builds nm<gameCode>://app.event.manager/purchase?resultCode=0.
        return new Uri.Builder().scheme(getScheme()).authority("app.event.manager").path("purchase")
                .appendQueryParameter("resultCode", "0").build();
    }

    /** A link to another kit, with close=commonwebview and callback=<kit to call back when that kit closes>. */
    public static Uri appendCloseAndCallback(Uri uri, String callback) {
        return uri.buildUpon().appendQueryParameter("close", HOST).appendQueryParameter("callback", callback).build();
    }

    public static void startDeepLink(Uri uri) {
        Log.i(TAG, "startDeepLink: " + uri);
        // Started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ActivityManager.getInstance().getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A link with no handler is only logged; the caller is not told.
            Log.w(TAG, "no activity for " + uri);
        }
    }
}
