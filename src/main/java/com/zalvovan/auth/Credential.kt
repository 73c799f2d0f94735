package com.zalvovan.auth

/**
 * A channel account that Auth links or loads: the channel's code and key name (as in connectedChannelsByAuthServer,
 * e.g. 5 and "googleKey"), the account's user ID, and the fields sent to the auth server to prove it.
 */
data class Credential(
    val channelCode: Int,
    val channelKey: String?,
    val userID: String?,
    val authParams: MutableMap<String, Any> = mutableMapOf()
)
