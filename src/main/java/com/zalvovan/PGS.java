/*
 * Gives Java callers entry points over the Play Games implementation classes. authenticate and
 * recallPlayerId adapt Java listeners to Kotlin lambdas, which return Unit.INSTANCE because a
 * Kotlin function type expects a value back.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.pgs.PGSGooglePlayGames;
import com.zalvovan.pgs.PGSImpl;

import kotlin.Unit;

/** Google Play Games: is the player authenticated, the SDK player ID kept in Play Games Recall, and Play Games for PC. */
public class PGS {
    public interface AuthenticateListener { void onAuthenticated(Result result); }
    public interface RecallPlayerIdListener { void onCompleted(Result result, String recalledPlayerId); }

    public static void authenticate(AuthenticateListener listener) {
        PGSImpl.getInstance().authenticate(result -> {
            listener.onAuthenticated(result);
            return Unit.INSTANCE;
        });
    }

    public static void recallPlayerId(RecallPlayerIdListener listener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // Without a current activity the recall never starts, and the listener hears code 196610
        // with a null player ID.
        if (activity == null) {
            listener.onCompleted(new Result(196610, "Activity is null, Please call Session.createSession()"), null);
            return;
        }
        PGSGooglePlayGames.getPlayerIdFromRecall(activity, (result, playerId) -> {
            listener.onCompleted(result, playerId);
            return Unit.INSTANCE;
        });
    }

    public static boolean isRunOnGooglePlayGames(Activity activity) {
        // A null activity reads as false; otherwise the answer is whether the device reports the
        // Play Games PC system feature.
        return activity != null && activity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }
}
