/*
 * Keeps each player's COPPA status and age in private shared preferences, keyed by "coppaStatus_"
 * or "coppaAge_" plus the player ID; a null ID gives the key suffix "null".
 */
package com.zalvovan.uiview.tos

import android.content.Context
import com.zalvovan.uiview.common.CommonWebViewDataManager

/** The kit's stored data: the COPPA status (1 = none) and age of each player. */
internal object TosDataManager {
    private fun prefs(context: Context) = context.getSharedPreferences("ZalvovanS.TermsOfService", Context.MODE_PRIVATE)

    @JvmStatic
    fun getCommonWebViewVersion(context: Context): String = CommonWebViewDataManager.getVersion(context)

    @JvmStatic
    fun getCoppaStatus(context: Context, playerId: String?): Int = prefs(context).getInt("coppaStatus_$playerId", 1)

    /**
     * commit() writes synchronously and returns false if the write failed.
     */
    @JvmStatic
    fun setCoppaStatus(context: Context, playerId: String?, status: Int): Boolean =
        prefs(context).edit().putInt("coppaStatus_$playerId", status).commit()

    /**
     * 0 when no age was stored.
     */
    @JvmStatic
    fun getCoppaAge(context: Context, playerId: String?): Int = prefs(context).getInt("coppaAge_$playerId", 0)

    @JvmStatic
    fun setCoppaAge(context: Context, playerId: String?, age: Int): Boolean =
        prefs(context).edit().putInt("coppaAge_$playerId", age).commit()
}
