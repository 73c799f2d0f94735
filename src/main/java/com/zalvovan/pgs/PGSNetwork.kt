/*
 * getToken and updateToken each post to a path under the gateway URL from PlatformDetails, with
 * gameCode added to their parameters. The reply reaches the callback after SessionImpl.serverError
 * has looked at it together with the result.
 */
package com.zalvovan.pgs

import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/** The SDK server's Recall calls, which it passes on to Play Games Recall with the recall session ID. */
class PGSNetwork {
    fun getToken(recallSessionId: String, callback: (Result, JSONObject) -> Unit) {
        request("/pgs/recall/token", mapOf("recallSessionId" to recallSessionId), callback)
    }

    fun updateToken(recallSessionId: String, playerId: String, callback: (Result, JSONObject) -> Unit) {
        request("/pgs/recall/update", mapOf("recallSessionId" to recallSessionId, "playerID" to playerId,
            "gameToken" to SessionImpl.getInstance().gameToken), callback)
    }

    private fun request(path: String, params: Map<String, String?>, callback: (Result, JSONObject) -> Unit) {
        val url = PlatformDetails.getGatewayUrl()
        // With no gateway URL the callback runs at once with an error and an empty object, and
        // nothing is sent.
        if (url.isNullOrEmpty()) {
            callback(Result(196612, "Session is not initialized, Please call Session.createSession()"), JSONObject())
            return
        }
        NetworkHelper(url + path, NetworkHelper.POST, NetworkHelper.CONVERTER_JSON_OBJECT)
            .execute(params + ("gameCode" to ConfigurationImpl.getInstance().gameCode)) { result: Result, item: JSONObject? ->
                val reply = item ?: JSONObject()
                // A missing body has already become an empty object, so the callback never
                // receives null.
                callback(SessionImpl.serverError(result, reply), reply)
            }
    }
}
