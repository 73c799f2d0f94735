package com.zalvovan.logger

/**
 * For example, contextKey("playerId") gives "context.playerId".
 */
object LogConst {
    /** The name under which a context value goes into a kit log. */
    @JvmStatic
    fun contextKey(key: String): String = "context.$key"
}
