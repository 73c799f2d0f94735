/*
 * A successful result whose reply has no resultData.playerId becomes a failure; otherwise the
 * result passes through, with the playerId given only on success. For example, success with
 * {"resultData":{}} reports -201 and "".
 */
package com.zalvovan.pgs

import com.zalvovan.Result
import org.json.JSONObject

/** Reads the recalled SDK player ID from the server's reply; "" on failure. */
internal class PGSGooglePlayGamesGetPlayerIdFromRecallCallback(private val listener: (Result, String) -> Unit) :
    (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, reply: JSONObject) {
        val playerId = reply.optJSONObject("resultData")?.optString("playerId").orEmpty()
        if (result.isSuccess && playerId.isEmpty()) {
            listener(Result(1048579, -201, "no playerId in the recall reply"), "")
        } else {
            listener(result, if (result.isSuccess) playerId else "")
        }
    }
}
