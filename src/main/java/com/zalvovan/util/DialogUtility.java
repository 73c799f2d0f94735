package com.zalvovan.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs another game of the platform, or opens its store page when it is not installed. The target is a package
 * name, a game code or a scheme; GMC2 gameInfoUrl tells its package, scheme and store page.
 */
public class DialogUtility {
    private static final String TAG = DialogUtility.class.getName();

    /** option is unused (always 0); onRun, if any, runs once the game or its store page was opened. */
    public static void showRunorInstallGame(final Activity activity, String gameInfoUrl, final String target, int option, final Runnable onRun) {
        // A null activity or empty target does nothing and never calls onRun.
        if (activity == null || TextUtils.isEmpty(target)) return;
        // The target is first tried as an installed package name.
        if (launch(activity, target, null, null)) {
            if (onRun != null) onRun.run();
            return;
        }
        if (TextUtils.isEmpty(gameInfoUrl)) {
            Log.w(TAG, "gameInfoUrl is empty; store page of " + target);
            if (launch(activity, null, null, "market://details?id=" + target) && onRun != null) onRun.run();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("target", target);
        params.put("market", Configuration.getMarket());
        // The reply arrives later; the activity may have finished by then.
        new HttpAsyncTask(gameInfoUrl, HttpAsyncTask.GET).execute(params, (result, response) -> {
            JSONObject game = null;
            try {
                game = result.isSuccess() ? new JSONObject(response) : null;
            } catch (Exception e) {
                Log.w(TAG, "bad game info: " + e);
            }
            // errorCode must be 0; a missing one reads -1 and is rejected, with only a log and no
            // onRun.
            if (game == null || game.optInt("errorCode", -1) != 0) {
                Log.w(TAG, "no game info for " + target);
                return;
            }
            // optString yields "" for a missing field, which launch treats as absent.
            if (launch(activity, game.optString("packageName"), game.optString("scheme"), game.optString("marketUrl")) && onRun != null) {
                onRun.run();
            }
        });
    }

    /** The installed package, else the game's scheme, else the store page; false when none opens. */
    private static boolean launch(Activity activity, String packageName, String scheme, String marketUrl) {
        // Tried in order: installed package, then the game's scheme, then the store page.
        Intent intent = TextUtils.isEmpty(packageName) ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null && !TextUtils.isEmpty(scheme)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme.contains(":") ? scheme : scheme + "://"));
            // The scheme is used only when an activity resolves it; the store URL is started
            // unchecked and a failure returns false.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) intent = null;
        }
        if (intent == null && !TextUtils.isEmpty(marketUrl)) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        if (intent == null) return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "cannot open " + intent.getData());
            return false;
        }
    }
}
