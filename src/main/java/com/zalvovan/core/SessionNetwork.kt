package com.zalvovan.core

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/**
 * The session's server calls: GMC2 settings, player sign-in and the OTP calls. Each reply is the server's JSON
 * ({"errorCode":0,"resultData":{...}}), or an empty object when nothing could be read.
 */
object SessionNetwork {
    /**
     * For example, playerID "p1" and deviceKey "d1" give "/auth/signIn?playerID=p1&deviceKey=d1";
     * both values go in exactly as given.
     */
    @JvmStatic
    fun makeSignInPath(playerID: String, deviceKey: String): String = "/auth/signIn?playerID=$playerID&deviceKey=$deviceKey"

    @JvmStatic
    fun signIn(url: String, playerID: String, deviceKey: String, gameCode: String, nmDeviceKey: String?, countryCode: String,
               advertisingID: String?, callback: (Result, JSONObject) -> Unit) {
        // Here url is the base address and the sign-in path is added to it, unlike getSettings,
        // whose url is the full address. Null values go into the map as null.
        request(url + "/auth/signIn", NetworkHelper.POST, mapOf("playerID" to playerID, "deviceKey" to deviceKey, "gameCode" to gameCode,
            "nmDeviceKey" to nmDeviceKey, "countryCode" to countryCode, "advertisingID" to advertisingID), callback)
    }

    @JvmStatic
    fun getSettings(url: String, params: Map<String, String?>, callback: (Result, JSONObject) -> Unit) {
        request(url, NetworkHelper.GET, params, callback)
    }

    /** path: "issue", "info" or "copy" under {gatewayUrl_auth}/otp/. */
    @JvmStatic
    fun otp(url: String, path: String, params: Map<String, String?>, callback: (Result, JSONObject) -> Unit) {
        request("$url/otp/$path", NetworkHelper.POST, params, callback)
    }

    /**
     * The callback always gets a JSONObject, never null: when no reply could be read it gets an
     * empty object.
     */
    internal fun request(url: String, method: String, params: Map<String, String?>, callback: (Result, JSONObject) -> Unit) {
        // the settings' httpTimeOutSec (nmconfiguration.xml, Configuration.setHttpTimeOutSec), when set
        NetworkHelper(url, method, NetworkHelper.CONVERTER_JSON_OBJECT).apply {
            // A missing or non-numeric httpTimeOutSec leaves NetworkHelper's own timeout.
            ConfigurationImpl.getInstance().get("httpTimeOutSec")?.toIntOrNull()?.let { setTimeoutSecond(it) }
        }.execute(params) { result: Result, item: JSONObject? ->
            callback(result, item ?: JSONObject())
        }
    }
}
