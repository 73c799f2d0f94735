/*
 * Adapts a session-id callback. A failed result is passed to the listener with an empty string,
 * while a success exchanges the recall session id through PGSNetwork().getToken, whose callback
 * object receives the same listener.
 */
package com.zalvovan.pgs

import com.zalvovan.Result

internal class PGSGooglePlayGamesGetPlayerIdFromRecall(private val listener: (Result, String) -> Unit) :
    (Result, String) -> Unit {
    override fun invoke(sessionIdResult: Result, recallSessionId: String) {
        if (!sessionIdResult.isSuccess) {
            listener.invoke(sessionIdResult, "")
        } else {
            PGSNetwork().getToken(recallSessionId,
                PGSGooglePlayGamesGetPlayerIdFromRecallCallback(listener)
            )
        }
    }
}
