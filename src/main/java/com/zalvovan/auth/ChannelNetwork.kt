/*
 * Builds the auth server's channel request paths and sends the two channel calls through
 * SessionNetwork.request, whose reply reaches the callback as a Result and a JSONObject.
 * getChannel asks by GET which player holds a channel ID; setChannel posts the link of a player's
 * channel account to a target player.
 */
package com.zalvovan.auth

import com.zalvovan.Result
import com.zalvovan.core.SessionNetwork
import org.json.JSONObject

/**
 * The auth server's channel calls: who owns a channel account (getChannel) and linking one to a player (setChannel).
 */
object ChannelNetwork {
    @JvmStatic
    fun makeChannelGetPath(channelCode: Int, channelID: String): String = "/auth/channel?channelCode=$channelCode&channelID=$channelID"

    @JvmStatic
    fun makeChannelSetPath(playerID: String, channelCode: Int): String = "/auth/channel/set?playerID=$playerID&channelCode=$channelCode"

    @JvmStatic
    fun getChannel(url: String, gameCode: String, playerID: String, gameToken: String, channelCode: Int, channelID: String,
                   callback: (Result, JSONObject) -> Unit) {
        // channelCode goes over as decimal text, and the endpoint path is appended to the given
        // gateway URL.
        SessionNetwork.request(url + "/auth/channel", "GET", mapOf("gameCode" to gameCode, "playerID" to playerID,
            "gameToken" to gameToken, "channelCode" to channelCode.toString(), "channelID" to channelID), callback)
    }

    @JvmStatic
    fun setChannel(url: String, gameCode: String, playerID: String, deviceKey: String, gameToken: String, channelCode: Int,
                   targetPlayerID: String, nmDeviceKey: String?, payloads: Map<String, String>, callback: (Result, JSONObject) -> Unit) {
        // Map plus keeps the right-hand entry on duplicate keys, so these fixed fields override
        // any payload entry of the same name.
        SessionNetwork.request(url + "/auth/channel/set", "POST", payloads + mapOf("gameCode" to gameCode, "playerID" to playerID,
            "deviceKey" to deviceKey, "gameToken" to gameToken, "channelCode" to channelCode.toString(),
            "targetPlayerID" to targetPlayerID, "nmDeviceKey" to nmDeviceKey), callback)
    }
}
