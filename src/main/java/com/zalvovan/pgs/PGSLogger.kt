package com.zalvovan.pgs

import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger

/** The PGS kit's warning and error logs, with the player and game as context. */
internal object PGSLogger : Logger("PGS", LogContext("PGS", "4.10.0.1.1")) {
    /**
     * This is built on each send, so it carries the current player ID. A null player ID or game
     * code becomes "".
     */
    override fun makeDefaultContext(): HashMap<String, Any> = hashMapOf(
        LogConst.contextKey("playerId") to (SessionImpl.getInstance().playerID ?: ""),
        LogConst.contextKey("gameCode") to (ConfigurationImpl.getInstance().gameCode ?: "")
    )
}
