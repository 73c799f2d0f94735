package com.zalvovan.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Log;

/**
 * Sends the nmg_* replies to the game: each NMGMessage goes as JSON to one receiver method of the game object
 * that nmg_session_createSession named.
 */
public final class NMGUnityPlayer {
    private static final String TAG = NMGUnityPlayer.class.getName();
    /** The C# method that receives every NMGMessage and dispatches it by handlerNum. */
    public static final String RECEIVER_METHOD = "OnNMGMessage";

    /**
     * Until set, every message is dropped, not queued.
     */
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        NMGUnityPlayer.gameObject = gameObject;
    }

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(NMGMessage msg) {
        // A null or empty name drops the message with a warning.
        if (TextUtils.isEmpty(gameObject)) {
            Log.w(TAG, "no game object: message dropped " + msg);
            return;
        }
        // The game object's OnNMGMessage receives the message's toString() as its single string
        // argument.
        UnityPlayer.UnitySendMessage(gameObject, RECEIVER_METHOD, msg.toString());
    }
}
