package com.zalvovan.uiview.tos

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Thin static front over a private logger that fills every entry with session and configuration
 * context.
 */
internal object TosLogger {
    private const val KIT_NAME = "TermsOfService"
    private const val LOGGER_TAG = "TermsOfService"

    private object BaseLogger : Logger("TermsOfService", LogContext("TermsOfService", "4.10.0.1.1")) {
        override fun makeDefaultContext(): HashMap<String, Any> {
            val context = SessionImpl.getInstance()
            val config: ConfigurationImpl = ConfigurationImpl.getInstance()
            // Zone is remapped before logging: "dev" becomes "cp-dev", "real" becomes "prod", null
            // becomes an empty string, and any other value passes through unchanged.
            var zone = config.zone
            if (zone != null) {
                if ("dev" != zone) {
                    if ("real" == zone) {
                        zone = "prod"
                    }
                } else {
                    zone = "cp-dev"
                }
            } else {
                zone = ""
            }
            return hashMapOf(
                LogConst.contextKey("playerId") to context.playerID,
                LogConst.contextKey("worldId") to context.world,
                LogConst.contextKey("region") to context.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to config.language,
                LogConst.contextKey("joinedCountryCode") to context.joinedCountryCode,
                LogConst.contextKey("countryCode") to context.countryCode,
                LogConst.contextKey("gameCode") to config.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext())
            )
        }

        /**
         * Reports connected when the active network has any of the transports checked below; a
         * null application context, a lookup exception or no active network all yield false.
         */
        fun isNetworkConnected(): Boolean {
            var isConnected = false
            var networkCapabilities: NetworkCapabilities?
            val context = ActivityManager.getInstance().applicationContext
            if (context != null) {
                try {
                    val systemService = context.getSystemService("connectivity")
                    val connectivityManager = systemService as ConnectivityManager
                    val networkCapabilities2 = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    networkCapabilities = networkCapabilities2
                } catch (_: Exception) {
                    networkCapabilities = null
                }
                if (networkCapabilities != null) {
                    // Transport ids 0 to 4 are the NetworkCapabilities constants for cellular,
                    // wifi, bluetooth, ethernet and VPN.
                    val isConnected2 = networkCapabilities.hasTransport(3) || networkCapabilities.hasTransport(2) || networkCapabilities.hasTransport(4) || networkCapabilities.hasTransport(0) || networkCapabilities.hasTransport(1)
                    isConnected = isConnected2
                }
            }
            return isConnected
        }
    }

    @JvmStatic
    public fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        val logger: BaseLogger = BaseLogger
        // Error and warning entries are only sent while a network is available; otherwise just the
        // error code is written as a local debug line and the message and extra are dropped.
        if (logger.isNetworkConnected()) {
            logger.e(message, errorCode, extra)
            return
        }
        BaseLogger.d("[Network disconnection] $errorCode")
    }

    @JvmStatic
    public fun i(message: String) {
        BaseLogger.i(message)
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        val logger: BaseLogger = BaseLogger
        if (logger.isNetworkConnected()) {
            logger.w(message, errorCode, extra)
            return
        }
        BaseLogger.d("[Network disconnection] $errorCode")
    }
}
