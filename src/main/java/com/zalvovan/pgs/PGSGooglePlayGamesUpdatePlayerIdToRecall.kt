/*
 * Handles the result of the request that updates the player id, and is built with the player id
 * being sent. On failure it logs a PGSLogger warning and leaves isUpdatePlayerId unchanged, so the
 * auth data listener can retry later.
 */
package com.zalvovan.pgs

import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONObject

internal class PGSGooglePlayGamesUpdatePlayerIdToRecall(private val playerId: String) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, jsonObject: JSONObject) {
        Log.d(PGSGooglePlayGames.TAG, "updatePlayerIdToRecall : $result / $jsonObject")
        if (!result.isSuccess) {
            PGSLogger.w("[updatePlayerIdToRecall] - $result", "PGS_UPDATE_PLAYER_ID_WARNING")

            Log.d(PGSGooglePlayGames.TAG, "Updating player id to recall is failed : $result")
        } else {
            Log.d(PGSGooglePlayGames.TAG, "Updating player id to recall is success : $playerId")
            // Once this flag is set, the listener stops retrying until a deviceKey change clears
            // it again.
            PGSGooglePlayGames.isUpdatePlayerId = true
        }
    }
}
