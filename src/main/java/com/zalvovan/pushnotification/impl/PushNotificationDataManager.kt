/*
 * Persists push-notification state in three private SharedPreferences files. Most settings, the
 * registration ID and the cached remote custom settings go to the first file, the version string
 * to the second, and the running notification ID to the third. Every setter writes through
 * edit().apply(), so the next getter sees the new value at once while the disk write finishes in
 * the background. Each getter supplies a fallback when its key is absent, so callers never need to
 * seed a value before reading it.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

class PushNotificationDataManager(context: Context) {
    private val preference: SharedPreferences = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
    private val versionPreference: SharedPreferences = context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
    private val notificationPreference: SharedPreferences = context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    fun loadPushInfo(): String? {
        return preference.getString("pushInfo", null)
    }

    fun savePushInfo(pushInfo: String) {
        preference.edit().putString("pushInfo", pushInfo).apply()
    }

    fun loadRegistrationId(): String? {
        return preference.getString("gcmRegistrationId", null)
    }

    fun saveRegistrationId(registrationId: String?) {
        preference.edit().putString("gcmRegistrationId", registrationId).apply()
    }

    /**
     * Reads the flag with -1 as the "absent" sentinel, so a stored value of -1 is also treated as
     * missing and falls through. When only the older per-player key exists, its value is copied
     * into the shared key, so later calls return from the first check. Example: the shared key is
     * missing and pushAllowFlag_p1 = 1 for playerID p1, so 1 is written to pushAllowFlag and
     * returned. If neither key exists, defaultValue is returned and nothing is written.
     */
    fun loadPushAllowFlag(playerID: String, defaultValue: Int): Int {
        var pushAllowFlag: Int = preference.getInt("pushAllowFlag", -1)
        if (pushAllowFlag != -1) {
            return pushAllowFlag
        }

        // 하위 버전(Player 단위 API 사용 버전) 호환을 위해 예외처리
        pushAllowFlag = preference.getInt("pushAllowFlag_" + playerID, -1)
        if (pushAllowFlag != -1) {
            preference.edit().putInt("pushAllowFlag", pushAllowFlag).apply()
            return pushAllowFlag
        }

        return defaultValue
    }

    fun savePushAllowFlag(pushAllowFlag: Int) {
        preference.edit().putInt("pushAllowFlag", pushAllowFlag).apply()
    }

    /**
     * Defaults to true when never set, unlike the foreground flags below, which default to false.
     */
    fun autoEnabled(): Boolean {
        return preference.getBoolean("autoEnabled", true)
    }

    fun setAutoEnabled(autoEnabled: Boolean) {
        preference.edit().putBoolean("autoEnabled", autoEnabled).apply()
    }

    fun getVersion(): String {
        // The elvis fallback repeats the default because getString is typed as nullable.
        // setVersion(null) removes the key, so the default comes back afterwards.
        return versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000") ?: "1.0.0.4000"
    }

    fun setVersion(version: String?) {
        versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply()
    }

    fun callRegister(): Boolean {
        return preference.getBoolean("callRegister", false)
    }

    fun setCallRegister(callRegister: Boolean) {
        preference.edit().putBoolean("callRegister", callRegister).apply()
    }

    fun enabledForegroundNoticeNotification(): Boolean {
        return preference.getBoolean("enabledForegroundNoticeNotification", false)
    }

    fun setEnabledForegroundNoticeNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundNoticeNotification", enable).apply()
    }

    fun enabledForegroundGameNotification(): Boolean {
        return preference.getBoolean("enabledForegroundGameNotification", false)
    }

    fun setEnabledForegroundGameNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundGameNotification", enable).apply()
    }

    fun enabledForegroundLocalNotification(): Boolean {
        return preference.getBoolean("enabledForegroundLocalNotification", false)
    }

    fun setEnabledForegroundLocalNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundLocalNotification", enable).apply()
    }

    /**
     * Returns 0 until setNextNotificationID has been called. Nothing here increments the value, so
     * the caller must store the next ID itself.
     */
    fun getNotificationID(): Int {
        return notificationPreference.getInt("notificationId", 0)
    }

    fun setNextNotificationID(notificationID: Int) {
        notificationPreference.edit().putInt("notificationId", notificationID).apply()
    }

    fun saveCustomChannelIdList(set: Set<String>) {
        preference.edit().putStringSet("customChannelIdList", set).apply()
    }

    fun loadCustomChannelIdList(): Set<String> {
        // With a non-null default, the !! only guards the platform type, and an empty set comes
        // back when nothing was saved.
        return preference.getStringSet("customChannelIdList", setOf())!!
    }

    fun saveRemoteCustomSettings(customSettingsJsonArrayStr: String) {
        preference.edit().putString("remoteCustomSettings", customSettingsJsonArrayStr).apply()
    }

    fun loadRemoteCustomSettings(): String {
        return preference.getString("remoteCustomSettings", "") ?: ""
    }

    fun saveLastRemoteSettingUpdateTime(lastUpdateTime: Long) {
        preference.edit().putLong("lastRemoteSettingUpdateTime", lastUpdateTime).apply()
    }

    /**
     * 0 means no remote settings update has been recorded.
     */
    fun loadLastRemoteSettingUpdateTime(): Long {
        return preference.getLong("lastRemoteSettingUpdateTime", 0L)
    }

    fun savePushCharacterName(pushCharacterName: String) {
        preference.edit().putString("pushCharacterName", pushCharacterName).apply()
    }

    fun loadPushCharacterName(): String {
        return preference.getString("pushCharacterName", "") ?: ""
    }
}
