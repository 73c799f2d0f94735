/*
 * Sends the kit's version log with the kit name, version and game code; the game code may be null.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

object WebViewLog {
    /** New-version platform log (group 6 SDK_VERSION, detail 1). */
    fun sendNewVersion(kitName: String, version: String, gameCode: String?) {
        LogImpl.getInstance().sendPlatformLog(6, 1, hashMapOf("kitName" to kitName, "version" to version, "gameCode" to gameCode))
    }
}
