/*
 * Keeps the parsed channel settings in memory, read first from PushNotificationDataManager's
 * stored copy. When the stored copy is a day old and the session is initialized, a fresh server
 * copy replaces it. The getters see an empty list until loadCustomSettings runs.
 * createChannelCallback is invoked either at once or after the request ends, including on a failed
 * request or a bad response, so channels are created from whatever settings are current. Channel
 * IDs that vanished from the server copy are collected for callers to remove.
 */
package com.zalvovan.pushnotification.notification

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Channel settings kept on the server (a JSON array, GET push/channels), stored by PushNotificationDataManager
 * and refreshed at most once a day.
 */
internal object NotificationCustomSettings {
    private const val TAG = "NotificationCustomSettings"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val UPDATE_INTERVAL = 24 * 60 * 60 * 1000L

    class NotificationSettings(private val json: JSONObject) {
        val pushSendType: String = json.optString("pushSendType")
        val channelId: String = json.optString("channelId")
        /**
         * With no name for the device language or English, the channel ID doubles as the name.
         */
        val channelNameByDeviceLanguage: String = byLanguage(json.optJSONObject("channelName")) ?: channelId
        val channelDescriptionByDeviceLanguage: String? = byLanguage(json.optJSONObject("channelDescription"))
        /**
         * Defaults are high importance and a shown badge; priority stays null when absent.
         */
        val importance: Int = json.optInt("importance", NotificationManager.IMPORTANCE_HIGH)
        val showBadge: Boolean = json.optBoolean("showBadge", true)
        val priority: Int? = if (json.has("priority")) json.optInt("priority") else null
        val notificationIconColor: Int? = color(json.optString("iconColor"))
        val groupNotificationIconColor: Int? = color(json.optString("groupIconColor"))

        override fun toString(): String = json.toString()

        /**
         * optString gives "" for a missing key, so this tries the device language code (e.g.
         * "fr"), then "en", and gives null when both are empty.
         */
        private fun byLanguage(names: JSONObject?): String? =
            names?.optString(Locale.getDefault().language)?.ifEmpty { names.optString("en") }?.ifEmpty { null }

        /**
         * Color.parseColor throws on an unknown color string, which ends parsing of the whole
         * list.
         */
        private fun color(value: String): Int? = if (value.isEmpty()) null else Color.parseColor(value)
    }

    /**
     * Only channelId "default" is set, so its pushSendType is empty.
     */
    val defaultNotificationSettings = NotificationSettings(JSONObject().put("channelId", "default"))
    private var settings: List<NotificationSettings> = emptyList()
    private var removedChannelIds = ArrayList<String>()

    fun loadCustomSettings(context: Context, createChannelCallback: () -> Unit) {
        val dataManager = PushNotificationDataManager(context)
        settings = parse(dataManager.loadRemoteCustomSettings())
        // No request is made if under a day has passed since the last successful update, or the
        // session hasn't reached INITIALIZED. For example, an update 23 hours ago keeps the stored
        // copy.
        if (System.currentTimeMillis() - dataManager.loadLastRemoteSettingUpdateTime() < UPDATE_INTERVAL
            || SessionImpl.getInstance().status.compare(SessionStatus.INITIALIZED) < 0) {
            createChannelCallback()
            return
        }
        HttpAsyncTask(NotificationUtils.getGatewayUrlWithPath("push/channels"), HttpAsyncTask.GET)
            .execute(mapOf("gameCode" to Configuration.getGameCode())) { result, response ->
                try {
                    if (result.isSuccess) {
                        val loaded = parse(response)
                        val ids = loaded.map { it.channelId }.toSet()
                        // Stored IDs minus the new ones: stored {a, b} and loaded {b, c} mark [a]
                        // as removed.
                        removedChannelIds = ArrayList(dataManager.loadCustomChannelIdList() - ids)
                        dataManager.saveRemoteCustomSettings(response)
                        dataManager.saveCustomChannelIdList(ids)
                        // The time is saved only on success, so a failed request is retried on the
                        // next call.
                        dataManager.saveLastRemoteSettingUpdateTime(System.currentTimeMillis())
                        settings = loaded
                    } else {
                        Log.w(TAG, "custom settings not loaded: $result")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "bad custom settings: $e")
                }
                createChannelCallback()
            }
    }

    private fun parse(text: String): List<NotificationSettings> {
        // Empty text (nothing stored yet) gives no settings; malformed text throws JSONException.
        if (text.isEmpty()) return emptyList()
        val array = JSONArray(text)
        return (0 until array.length()).map { NotificationSettings(array.getJSONObject(it)) }
    }

    /** The setting of the channel named by the payload, else the one for its send type, else the one for every type. */
    fun getNotificationSettingsFromChannelId(pushSendType: String, channelId: String): NotificationSettings? =
        settings.firstOrNull { channelId.isNotEmpty() && it.channelId == channelId }
            ?: settings.firstOrNull { it.pushSendType == pushSendType }
            ?: settings.firstOrNull { it.pushSendType.isEmpty() }

    fun getAllNotificationSettings(): List<NotificationSettings> = settings

    fun getRemovedChannelIdList(): ArrayList<String> = removedChannelIds

    /** A setting for every send type leaves the default channel unused. */
    fun useOnlyCustomChannels(): Boolean = settings.any { it.pushSendType.isEmpty() }
}
