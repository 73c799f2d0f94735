/*
 * Stores a version string in a private SharedPreferences file through static helpers. setVersion
 * writes with apply, which does not block, and getVersion reads the value back, falling back to
 * "1.0.0" when nothing is stored.
 */
package com.zalvovan.pgs

import android.content.Context
import android.content.SharedPreferences

class PGSDataManager {
    companion object {
        fun setVersion(context: Context, version: String) {
            val pref: SharedPreferences = getPreference(context)
            val editor: SharedPreferences.Editor = pref.edit()
            // An empty version removes the key instead of saving "", so a later getVersion returns
            // "1.0.0".
            if (version.isEmpty()) {
                editor.remove(KEY_VERSION)
            } else {
                editor.putString(KEY_VERSION, version)
            }
            editor.apply()
        }

        fun getVersion(context: Context): String {
            val sharedPreferences: SharedPreferences = getPreference(context)
            val version = sharedPreferences.getString(KEY_VERSION, "1.0.0")
            return version ?: "1.0.0"
        }

        private fun getPreference(context: Context): SharedPreferences =
            context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)

        private const val SETTING_FILENAME = "ZalvovanS.PGS"
        private const val KEY_VERSION = "ZalvovanS.PGSVersion"
    }
}
