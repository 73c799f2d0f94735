package com.zalvovan.uiview.tos

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper

/** The COPPA status API at <coppaUrl>: /status (GET) and /register (POST); the listener gets the raw reply. */
internal object TosNetwork {
    fun requestCoppaStatus(url: String?, playerId: String?, gameCode: String?, listener: (Result, String?) -> Unit) =
        NetworkHelper(url?.let { "$it/status" } ?: "", NetworkHelper.GET, NetworkHelper.CONVERTER_STRING)
            .execute(mapOf("playerId" to (playerId ?: ""), "gameCode" to gameCode), listener)

    /**
     * The status goes as a decimal string, e.g. 4 as "4".
     */
    fun registerCoppaStatus(url: String?, playerId: String?, gameCode: String?, status: Int, listener: (Result, String?) -> Unit) =
        NetworkHelper(url?.let { "$it/register" } ?: "", NetworkHelper.POST, NetworkHelper.CONVERTER_STRING)
            .execute(mapOf("playerId" to (playerId ?: ""), "gameCode" to gameCode, "status" to status.toString()), listener)
}
