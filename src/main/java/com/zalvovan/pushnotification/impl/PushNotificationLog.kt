/*
 * Reports a notification click to the platform's push log through PushNotification.request; the
 * result is only logged, and nothing is returned to the caller.
 */
package com.zalvovan.pushnotification.impl

import com.zalvovan.Log
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.PushNotification

/** Sends push events to the platform's push log (POST push/click). */
internal object PushNotificationLog {
    private const val TAG = "PushNotificationLog"

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.i(TAG, "clickNotification gameCode($gameCode) pushId($pushId) abTest($abTest)")
        // A null abTest goes into the request map as is.
        PushNotification.request("push/click", HttpAsyncTask.POST, mapOf("gameCode" to gameCode, "pushId" to pushId, "abTest" to abTest)) { result, _ ->
            Log.i(TAG, "clickNotification $result")
        }
    }
}
