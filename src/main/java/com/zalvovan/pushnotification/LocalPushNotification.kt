/*
 * Each scheduled notification gets an id from NotificationUtils, a broadcast PendingIntent keyed
 * by that id, and an elapsed-time alarm. The id is also kept in a private preferences set so
 * cancelAllLocalNotifications can find each pending one. When the alarm fires,
 * LocalPushNotificationReceiver drops the id, rebuilds the payload and posts it through
 * PushNotification.show.
 */
package com.zalvovan.pushnotification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.notification.NotificationUtils
import org.json.JSONObject

/** Local notifications: an AlarmManager alarm per notification id, shown by LocalPushNotificationReceiver. */
object LocalPushNotification {
    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun preferences(context: Context) = context.getSharedPreferences("LocalPushNotification", Context.MODE_PRIVATE)

    /**
     * The stored set of ids as strings; it is empty before the first schedule.
     */
    private fun scheduledIds(context: Context): Set<String> = preferences(context).getStringSet("ids", setOf())!!

    internal fun forget(context: Context, id: Int) =
        preferences(context).edit().putStringSet("ids", scheduledIds(context) - id.toString()).apply()

    /** Returns the notification id, which cancelLocalNotification takes. */
    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        val id = NotificationUtils.getNotificationId(context)
        val intent = Intent(context, LocalPushNotificationReceiver::class.java)
            .putExtra("payload", payload.toString()).putExtra("notificationID", id).putExtra("groupID", groupID)
        // The id doubles as the request code, so each notification has its own PendingIntent
        // rather than replacing another.
        val operation = PendingIntent.getBroadcast(context, id, intent, NotificationUtils.updateCurrentFlag)
        // Multiplying by 1000L keeps the delay in Long; 3,000,000 seconds would overflow Int at
        // 3,000,000,000 ms. Elapsed time keeps counting while the device sleeps.
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, operation)
        preferences(context).edit().putStringSet("ids", scheduledIds(context) + id.toString()).apply()
        return id
    }

    /** False when no notification of that id is waiting. */
    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        // FLAG_NO_CREATE makes getBroadcast return null instead of building a new PendingIntent,
        // which is how an unknown id yields false.
        val operation = PendingIntent.getBroadcast(context, notificationID, Intent(context, LocalPushNotificationReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return false
        alarmManager(context).cancel(operation)
        operation.cancel()
        forget(context, notificationID)
        return true
    }

    fun cancelAllLocalNotifications(context: Context): Boolean {
        // Each call rewrites the preferences, while the loop walks the set read before it started.
        scheduledIds(context).forEach { cancelLocalNotification(context, it.toInt()) }
        return true
    }

    fun enabledForegroundLocalNotification(context: Context): Boolean =
        PushNotificationDataManager(context).enabledForegroundLocalNotification()

    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) =
        PushNotificationDataManager(context).setEnabledForegroundLocalNotification(enable)
}

/** Receives the alarms of LocalPushNotification (manifest, not exported). */
class LocalPushNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("notificationID", 0)
        // The id leaves the set before parsing, so it is dropped even when the payload cannot be
        // read. A missing extra gives id 0, which show replaces with a fresh id.
        LocalPushNotification.forget(context, id)
        try {
            val payload = PushNotificationPayload.fromJSONObject(JSONObject(intent.getStringExtra("payload") ?: ""))
            payload.pushSendType = PushNotificationPayload.LOCAL
            payload.notificationID = id
            payload.groupKey = "local" + intent.getIntExtra("groupID", 0)
            // goAsync keeps the broadcast alive past onReceive until show calls done, which
            // finishes it.
            val pending = goAsync()
            PushNotification.show(context, payload) { pending.finish() }
        } catch (e: Exception) {
            Log.w("LocalPushNotification", "local notification $id not shown: $e")
        }
    }
}
