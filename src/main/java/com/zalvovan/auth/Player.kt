/*
 * Plain value holder for a player's ID, token, region and channel IDs.
 */
package com.zalvovan.auth

data class Player(
    val playerID: String?,
    val gameToken: String?,
    val region: String?,
    val joinedCountryCode: String?,
    val connectedChannelsByAuthServer: Map<String, String>?
)
