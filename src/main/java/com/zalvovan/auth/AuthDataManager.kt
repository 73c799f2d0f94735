/*
 * Stores the player's auth values as strings in one private SharedPreferences file and decodes the
 * two structured keys on read. set is the writer: it records each key's previous value, writes all
 * changes through one editor, and then calls every registered listener with the key set, the new
 * non-null values and the old values. addConnectedChannelsByAuthServer is a read, merge and set
 * over the same path. sendSessionEvent stands apart and only posts an event number to
 * PluginManager on the main thread.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.core.PluginManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in player's data, kept in SharedPreferences: playerID, deviceKey, gameToken, region, joinedCountryCode,
 * cipherKeyList (JSONArray), connectedChannelsByAuthServer (channel key -> channel user id), worldID,
 * shownTermsOfService. Listeners hear of each set() with its keys, new values and old values.
 */
object AuthDataManager {
    private const val PREFERENCES = "ZalvovanS.Auth"
    /**
     * Guarded by its own monitor; set calls a copy, so a listener may add another without
     * disturbing the loop.
     */
    private val listeners = mutableListOf<(Set<String>, Map<String, Any>, Map<String, Any>) -> Unit>()

    @JvmStatic
    fun addListener(listener: (Set<String>, Map<String, Any>, Map<String, Any>) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    @JvmStatic
    fun get(context: Context?, key: String): Any? {
        // A null context and a missing key both give null; keys other than the two structured ones
        // return the stored text unparsed.
        val text = context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)?.getString(key, null) ?: return null
        return when (key) {
            "cipherKeyList" -> JSONArray(text)
            "connectedChannelsByAuthServer" -> JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
            else -> text
        }
    }

    @JvmStatic fun getPlayerID(context: Context?): String? = get(context, "playerID") as String?
    @JvmStatic fun getDeviceKey(context: Context?): String? = get(context, "deviceKey") as String?
    @JvmStatic fun getGameToken(context: Context?): String? = get(context, "gameToken") as String?
    @JvmStatic fun getRegion(context: Context?): String? = get(context, "region") as String?
    @JvmStatic fun getJoinedCountryCode(context: Context?): String? = get(context, "joinedCountryCode") as String?
    @JvmStatic fun getCipherKeyList(context: Context?): JSONArray? = get(context, "cipherKeyList") as JSONArray?

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getConnectedChannelsByAuthServer(context: Context?): Map<String, String>? =
        get(context, "connectedChannelsByAuthServer") as Map<String, String>?

    @JvmStatic
    fun addConnectedChannelsByAuthServer(context: Context?, channelKey: String, channelID: String) {
        // Works on a copy of the stored map, empty if none, so adding the same channel key again
        // replaces its ID.
        val channels = getConnectedChannelsByAuthServer(context).orEmpty().toMutableMap()
        channels[channelKey] = channelID
        set(context, mapOf("connectedChannelsByAuthServer" to channels))
    }

    /** Stores each value as text (a Map as a JSON object); a null value removes the key. */
    @JvmStatic
    fun set(context: Context?, values: Map<String, Any?>) {
        // With no context nothing is written and no listener is told.
        val preferences = context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) ?: return
        val previous = HashMap<String, Any>()
        val changed = HashMap<String, Any>()
        val editor = preferences.edit()
        for ((key, value) in values) {
            get(context, key)?.let { previous[key] = it }
            when (value) {
                null -> editor.remove(key)
                is Map<*, *> -> editor.putString(key, JSONObject(value).toString())
                else -> editor.putString(key, value.toString())
            }
            // Removed keys stay in values.keys but not in changed: setting worldID to null sends
            // keys {worldID}, changed {} and previous holding the old ID.
            value?.let { changed[key] = it }
        }
        editor.apply()
        val current = synchronized(listeners) { listeners.toList() }
        current.forEach { it(values.keys, changed, previous) }
    }

    /** Tells the plug-ins that the session changed (1 load, 2 new player, 3 terms shown, 4 channel linked). */
    @JvmStatic
    fun sendSessionEvent(event: Int) {
        // Posting means this returns before any plug-in hears the event.
        Handler(Looper.getMainLooper()).post { PluginManager.getInstance().onUpdatedSession(event) }
    }
}
