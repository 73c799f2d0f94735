/*
 * Both methods send through LogImpl.sendPlatformLog with a log type constant, 1 as the second
 * argument, and a map of fields. playerStats copies the days since last played and the number of
 * sessions.
 */
package com.zalvovan.pgs

import com.google.android.gms.games.stats.PlayerStats
import com.zalvovan.core.LogImpl

/** PGS platform logs: a new plug-in version, and the player's Play Games stats. */
internal object PGSLog {
    private const val SDK_VERSION = 6
    private const val PGS = 30

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, mapOf("kitName" to kitName, "version" to version, "gameCode" to gameCode))
    }

    fun playerStats(stats: PlayerStats) {
        LogImpl.getInstance().sendPlatformLog(PGS, 1, mapOf("daysSinceLastPlayed" to stats.daysSinceLastPlayed,
            "numberOfSessions" to stats.numberOfSessions))
    }
}
