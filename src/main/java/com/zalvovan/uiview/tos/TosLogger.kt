/*
 * Routes terms-of-service logging through a private Logger subclass whose default context is built
 * from the current session, the configuration and the device's Android ID. Debug and info messages
 * pass straight through. Error and warning messages are sent only when the device reports an
 * active network on one of five transports; otherwise only a debug line with the error code is
 * written. The object keeps no state of its own, so every call reads the session, the
 * configuration and connectivity afresh.
 */
package com.zalvovan.uiview.tos

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object TosLogger {
    private const val KIT_NAME = "TermsOfService"
    private const val LOGGER_TAG = "TermsOfService"

    /**
     * Private singleton doing the actual logging; the tag and the kit name share the same constant
     * value.
     */
    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.10.0.1.1")) {
        override fun makeDefaultContext(): HashMap<String, Any> {
            val session = SessionImpl.getInstance()
            val config: ConfigurationImpl = ConfigurationImpl.getInstance()
            // Zone mapping: null becomes "", "dev" becomes "cp-dev", "real" becomes "prod", and
            // any other value such as "qa" is kept unchanged.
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
            // Values are read each time this method runs, so they follow later session or
            // configuration changes.
            return hashMapOf(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId") to session.world,
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to config.language,
                LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                LogConst.contextKey("countryCode") to session.countryCode,
                LogConst.contextKey("gameCode") to config.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext())
            )
        }

        /**
         * Returns false when there is no application context, when the capability lookup throws or
         * yields null, or when none of the five listed transports is present.
         */
        fun isNetworkConnected(): Boolean {
            var isConnected = false
            var networkCapabilities: NetworkCapabilities?
            val context = ActivityManager.getInstance().applicationContext
            if (context != null) {
                // Any exception from the lookup is treated as having no capabilities, so the check
                // reports disconnected instead of throwing to the caller.
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                } catch (_: Exception) {
                    networkCapabilities = null
                }
                if (networkCapabilities != null) {
                    // Transports other than these five leave the result false.
                    isConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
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
        // When offline, the message and extra are dropped and only the error code is written at
        // debug level.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, extra)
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
        // Same offline fallback as e: only the error code is kept, at debug level.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, extra)
            return
        }
        BaseLogger.d("[Network disconnection] $errorCode")
    }
}
