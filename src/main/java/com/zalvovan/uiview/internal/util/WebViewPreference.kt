/*
 * Each instance opens the preferences file named after its config, while the companion keeps the
 * kit version in one kit-wide file. A not-show-today entry stores the local date as yyyyMMdd under
 * a prefixed key. A key counts as hidden only while that stored date equals today.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A contents' preference file ("ZalvovanS.WebView.<name>"): plain values, "not show today" dates and the skip count. */
class WebViewPreference private constructor(context: Context, private val config: Config) {
    /**
     * An empty skipCountKey turns the skip count off: reads give 0 and writes are dropped.
     */
    class Config(val name: String, val skipCountKey: String)

    companion object {
        private const val KIT_PREFERENCE = "ZalvovanS.WebView"
        private const val KEY_KIT_VERSION = "ZalvovanS.WebViewVersion"
        private const val PREFIX_NOT_SHOW_TODAY = "notShowToday_"

        @JvmStatic
        fun with(context: Context, config: Config) = WebViewPreference(context, config)

        @JvmStatic
        fun getKitVersion(context: Context): String? =
            context.getSharedPreferences(KIT_PREFERENCE, Context.MODE_PRIVATE).getString(KEY_KIT_VERSION, null)

        @JvmStatic
        fun saveKitVersion(context: Context, version: String) =
            context.getSharedPreferences(KIT_PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_KIT_VERSION, version).apply()

        /**
         * Locale.US keeps the digits the same whatever the device locale. A stored value stops
         * matching once the local date changes.
         */
        private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private val prefs = context.getSharedPreferences("$KIT_PREFERENCE.${config.name}", Context.MODE_PRIVATE)

    val keys: Set<String> get() = prefs.all.keys

    fun get(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun saveNotShowToday(key: String) = put(PREFIX_NOT_SHOW_TODAY + key, today())

    fun isNotShowToday(key: String) = get(PREFIX_NOT_SHOW_TODAY + key, "") == today()

    var skipCount: Int
        get() = if (config.skipCountKey.isEmpty()) 0 else prefs.getInt(config.skipCountKey, 0)
        set(value) { if (config.skipCountKey.isNotEmpty()) prefs.edit().putInt(config.skipCountKey, value).apply() }
}
