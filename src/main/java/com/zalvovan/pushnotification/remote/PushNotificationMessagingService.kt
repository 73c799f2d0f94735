/*
 * Receives Firebase callbacks. A new token goes to PushNotification.onNewToken, and each data
 * message's key/value map becomes a JSON object, then a payload, then a shown notification.
 */
package com.zalvovan.pushnotification.remote

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.pushnotification.PushNotificationPayload
import org.json.JSONObject

/** Firebase's messages and tokens for the app (manifest, action com.google.firebase.MESSAGING_EVENT). */
class PushNotificationMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushNotification.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message without "message", or one whose display throws, is logged and dropped.
        try {
            PushNotification.show(applicationContext, PushNotificationPayload.fromJSONObject(JSONObject(message.data)))
        } catch (e: Exception) {
            Log.w("PushNotification", "message not shown: ${message.data} $e")
        }
    }
}
