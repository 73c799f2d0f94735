/*
 * Wraps one JSON object and reads every field from it once, at construction. A missing "message"
 * therefore stops construction with JSONException, while absent optional strings become empty. The
 * mutable fields (send type, group key, IDs, bitmaps) are filled in later by callers. toString
 * returns the original JSON, not the current field values.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import org.json.JSONException
import org.json.JSONObject

/**
 * One notification's content, read from a remote message's data or a local notification's JSON
 * (keys as the property names; "message" is required).
 */
class PushNotificationPayload private constructor(private val json: JSONObject) {
    val title: String = json.optString("title")
    /**
     * getString throws when the key is absent, so no payload exists without a message;
     * fromJSONObject declares that exception.
     */
    val message: String = json.getString("message")
    val bigTitle: String = json.optString("bigTitle")
    val bigMessage: String = json.optString("bigMessage")
    val characterTitle: String = json.optString("characterTitle")
    val characterMessage: String = json.optString("characterMessage")
    val characterBigTitle: String = json.optString("characterBigTitle")
    val characterBigMessage: String = json.optString("characterBigMessage")
    val fileUrl: String = json.optString("fileUrl")
    val largeIconUrl: String = json.optString("largeIconUrl")
    val customChannelID: String = json.optString("customChannelID")
    var pushSendType: String = json.optString("pushSendType")
    val pushId: String = json.optString("pushId")
    val executeUrl: String = json.optString("executeUrl")
    /**
     * Absent abTest gives null; a value that is present but not an int gives -1.
     */
    val abTest: Int? = if (json.has("abTest")) json.optInt("abTest", -1) else null
    /**
     * A missing or empty groupKey becomes null.
     */
    var groupKey: String? = json.optString("groupKey").ifEmpty { null }
    var notificationID = 0
    var groupID = 0
    var imageBitmap: Bitmap? = null
        private set
    var largeIconBitmap: Bitmap? = null
        private set

    fun setImageBitmap(bitmap: Bitmap) { imageBitmap = bitmap }

    fun setLargeIconBitmap(bitmap: Bitmap) { largeIconBitmap = bitmap }

    override fun toString(): String = json.toString()

    companion object {
        @Throws(JSONException::class)
        fun fromJSONObject(json: JSONObject): PushNotificationPayload = PushNotificationPayload(json)

        const val GAME = "game"
        const val NOTICE = "notice"
        const val LOCAL = "local"
    }
}
