/*
 * Wraps Play Games Services sign-in for an Activity and reports the outcome through a listener
 * with three callbacks. authenticate only runs sign-in and reports whether the player is
 * authenticated. signIn chains three steps: sign-in, then a server-side access request using the
 * client id from manifest metadata, then a lookup of the current player id. It calls onConnected
 * only when both the token and the id are non-empty. Each call reaches exactly one listener
 * callback, and it does so when the Play Games tasks complete rather than during the call.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.util.Utils

class PGSAuth {
    interface PGSAuthListener {
        fun onConnected(playerId: String, pgsAccessToken: String)
        fun onAuthenticated(isAuthenticated: Boolean)
        fun onFailed(errorMessage: String)
    }

    fun authenticate(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "PGSAuth: authenticate")
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener { authenticateTask ->
            if (authenticateTask.isSuccessful) {
                // A successful task can still carry isAuthenticated false, which is reported here
                // as onAuthenticated(false) rather than as onFailed.
                listener.onAuthenticated(authenticateTask.result.isAuthenticated)
            } else {
                val exception = authenticateTask.exception
                // A null exception or message leaves an empty suffix, so the listener gets
                // "Authenticate is failed : ".
                val message = exception?.message ?: ""
                listener.onFailed("Authenticate is failed : $message")
            }
        }
    }

    fun signIn(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "PGSAuth: signIn")
        // The client id is read from the metadata key "google.client.id" before sign-in starts,
        // and is only used if sign-in succeeds.
        val serverClientId = Utils.getMetaDataString(activity, "google.client.id")
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener { authenticateTask ->
            if (authenticateTask.isSuccessful) {
                val authenticated: Boolean = authenticateTask.getResult().isAuthenticated
                // An unauthenticated player ends the chain here, before any server-side access is
                // requested.
                if (!authenticated) {
                    listener.onAuthenticated(false)
                    return@addOnCompleteListener
                }
                // The second argument false asks for no forced refresh token; the task result is
                // the code passed on as pgsAccessToken.
                PlayGames.getGamesSignInClient(activity).requestServerSideAccess(serverClientId, false).addOnCompleteListener { accessTokenTask ->
                    if (accessTokenTask.isSuccessful) {
                        // A successful task with a null or empty result skips this block and falls
                        // through to the token failure report below.
                        if ((accessTokenTask.result ?: "").isNotEmpty()) {
                            PlayGames.getPlayersClient(activity).currentPlayerId.addOnCompleteListener { playerIdTask ->
                                if (playerIdTask.isSuccessful) {
                                    // A null or empty id on a successful task also reaches the
                                    // failure report, where the exception is usually null and the
                                    // detail is empty.
                                    if ((playerIdTask.result ?: "").isNotEmpty()) {
                                        listener.onConnected(playerIdTask.result,accessTokenTask.result)
                                        return@addOnCompleteListener
                                    }
                                }

                                val message = "Getting pgsPlayerId is failed : ${playerIdTask.exception?.message ?: ""}"
                                listener.onFailed(message)
                                PGSLogger.e("[signIn] - $message", "PGS_ERROR_GET_CURRENT_PLAYER_ID_ERROR")
                            }
                            // This return keeps the token failure code below from running, since
                            // the player id callback reports its own outcome.
                            return@addOnCompleteListener
                        }
                    }

                    val message = "Getting pgsAccessToken is failed : ${accessTokenTask.exception?.message ?: ""}"
                    listener.onFailed(message)
                    PGSLogger.e("[signIn] - $message", "PGS_ERROR_REQUEST_SERVER_SIDE_ACCESS_ERROR")

                }
            } else {
                val exception = authenticateTask.exception
                val message = exception?.message ?: ""
                listener.onFailed("Authenticate is failed : $message")
            }
        }
    }

    companion object {
        private const val TAG: String = "PGSAuth"
    }
}
