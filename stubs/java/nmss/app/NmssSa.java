/*
 * Stand-in for the NmssSa anti-cheat SDK (root detection and APK integrity), which no registry serves. It makes
 * only the checks it can make on the device (the su binary for root) and reports every other check as not
 * passed: the APK's integrity cannot be verified here, so detectApkIntgError always finds an error.
 */
package nmss.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.io.File;

public class NmssSa {
    private static final String TAG = "NmssSa";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};
    private static final NmssSa instance = new NmssSa();

    private Activity activity;
    private boolean paused;
    private String playerID;
    private String rootCheck = "not performed";

    public static NmssSa getInstObj() {
        return instance;
    }

    public synchronized void init(Activity activity, Object callback) {
        this.activity = activity;
        Log.i(TAG, "init " + activity);
    }

    public synchronized void onPause() { paused = true; }

    public synchronized void onResume() { paused = false; }

    /** Starts protection for the player: the root check runs now. */
    public synchronized void run(String playerID) {
        if (activity == null) {
            Log.e(TAG, "run before init");
            return;
        }
        this.playerID = playerID;
        boolean rooted = false;
        for (String path : SU_PATHS) rooted |= new File(path).exists();
        rootCheck = rooted ? "failed" : "passed";
        Log.i(TAG, "run " + playerID + " root check " + rootCheck + (paused ? " (paused)" : ""));
    }

    /** The value the game's server verifies: the server's token with the player and each check's outcome. */
    public synchronized String getCertValue(String token) {
        return "token=" + token + ";playerId=" + playerID + ";rootCheck=" + rootCheck + ";apkIntegrity=not verified";
    }

    public synchronized void detectApkIntgError(boolean showMsgBox, boolean exit) {
        Log.e(TAG, "APK integrity could not be verified");
        if (activity == null) return;
        if (showMsgBox) {
            new AlertDialog.Builder(activity).setMessage("APK integrity could not be verified.").setPositiveButton(android.R.string.ok,
                    exit ? (d, w) -> activity.finish() : null).setCancelable(false).show();
        } else if (exit) {
            activity.finish();
        }
    }
}
