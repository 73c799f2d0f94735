package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import org.json.JSONObject

/**
 * Play Games Recall: the SDK player ID is kept with the Play Games player (updatePlayerIdToRecall, on each new
 * playerID) and read back from it (getPlayerIdFromRecall). PluginManager loads it at createSession.
 */
object PGSGooglePlayGames {
    const val TAG = "PGSGooglePlayGames"
    /** While set, auth data changes are not pushed to Recall. */
    @Volatile var lockUpdatePlayerId = false
    @Volatile var isUpdatePlayerId = false

    /**
     * The listener is added once, when the object is first used, and only if Play Games is enabled
     * at that moment.
     */
    init {
        if (PGSConfiguration.useGooglePlayGames()) {
            AuthDataManager.addListener(PGSGooglePlayGamesAuthDataManagerListener)
        }
    }

    @JvmStatic
    fun getInstance(): PGSGooglePlayGames = this

    private fun requestRecallSessionId(activity: Activity, callback: (Result, String) -> Unit) {
        PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // task.result is read only on success; a failure passes an empty session ID.
                callback(Result(0, "Success"), task.result.sessionId)
            } else {
                callback(Result(196609, "Requesting recall access is failed : ${task.exception?.message ?: ""}"), "")
            }
        }
    }

    @JvmStatic
    fun getPlayerIdFromRecall(activity: Activity, listener: (Result, String) -> Unit) {
        requestRecallSessionId(activity, PGSGooglePlayGamesGetPlayerIdFromRecall(listener))
    }

    fun updatePlayerIdToRecall(activity: Activity, playerId: String) {
        val callback = PGSGooglePlayGamesUpdatePlayerIdToRecall(playerId)
        // Without recall access no server call is made: the update callback gets the failure with
        // an empty reply.
        requestRecallSessionId(activity) { result, sessionId ->
            if (result.isSuccess) PGSNetwork().updateToken(sessionId, playerId, callback) else callback(result, JSONObject())
        }
    }
}
