package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** The kit's platform logs (log id 51). */
internal object TosLog {
    /**
     * Every event of this kit goes out under log ID 51 with detail ID 1.
     */
    private const val LOG_ID_TOS = 51

    @JvmStatic
    fun send(logId: Int, logDetailId: Int, desc: Map<String, Any?>?) = LogImpl.getInstance().sendPlatformLog(logId, logDetailId, desc)

    /** An event of the terms flow, e.g. ("COPPA", "SELECT_ABOVE_AGE"). */
    fun sendPlatformLog(category: String, event: String) =
        send(LOG_ID_TOS, 1, mapOf("category" to category, "event" to event, "gameCode" to Configuration.getGameCode()))
}
