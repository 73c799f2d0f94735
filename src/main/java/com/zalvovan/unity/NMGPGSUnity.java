/*
 * Gives Unity three static entry points into `PGS`. The authentication and player-ID calls reply
 * asynchronously through an `NMGMessage` tagged with `handlerNum`.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.PGS;
import com.zalvovan.Result;

public class NMGPGSUnity {

    private static final String TAG = NMGPGSUnity.class.getSimpleName();

    public static final String VERSION = "4.10.0.1.1";

    public static void nmg_pgs_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_pgs_authenticate");

        PGS.authenticate(new PGS.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result result) {
                NMGMessage msg = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * The message always carries the `Result`; `"recalledPlayerId"` is left out when the listener
     * gets a null ID.
     */
    public static void nmg_pgs_recallPlayerId(final int handlerNum) {
        Log.i(TAG, "nmg_pgs_recallPlayerId");

        PGS.recallPlayerId(new PGS.RecallPlayerIdListener() {
            @Override
            public void onCompleted(Result result, String recalledPlayerId) {
                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("recalledPlayerId", recalledPlayerId);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    /**
     * Synchronous; it passes `NMGUnityPlayer`'s current activity to `PGS` and returns the answer
     * directly, with no message.
     */
    public static boolean nmg_pgs_isRunOnGooglePlayGames() {
        Log.i(TAG, "nmg_pgs_isRunOnGooglePlayGames");

        return PGS.isRunOnGooglePlayGames(NMGUnityPlayer.getCurrentActivity());
    }
}
