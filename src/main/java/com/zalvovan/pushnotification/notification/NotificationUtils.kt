/*
 * Holds stateless helpers for the push notification code. They cover the foreground check for this
 * process, a rolling notification ID persisted between calls, app-level and per-channel
 * enablement, the application label, the gateway URL built from a path, and the PendingIntent
 * flags. getNotificationId reads and writes shared storage through PushNotificationDataManager, so
 * each call advances the stored counter.
 */
package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Process
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal object NotificationUtils {
    private const val NOTIFICATION_ID_LIMIT = 200000000

    fun isAppForeground(context: Context): Boolean {
        val myPid = Process.myPid()
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as background.
        val processes = manager.runningAppProcesses ?: return false
        for (process in processes) {
            if (process.pid == myPid) {
                // Only this app's own process entry decides the result; any importance other than
                // foreground returns false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
        return false
    }

    fun getNotificationId(context: Context): Int {
        val notificationDataManager = PushNotificationDataManager(context)
        var nextId: Int = notificationDataManager.getNotificationID()
        // The ID wraps at the limit: a stored 5 yields 6, while a stored 200000000 resets to 0 and
        // yields 1. Returned IDs therefore stay between 1 and 200000000.
        if (nextId >= NOTIFICATION_ID_LIMIT) nextId = 0
        ++nextId
        // The new value is saved before it is returned, so the next call continues from it.
        notificationDataManager.setNextNotificationID(nextId)
        return nextId
    }

    //알림 권한 설정 체크
    fun isNotificationEnabled(
        context: Context,
        receivedChannelId: String = ""
    ): Boolean {
        val notificationManagerCompat =
            NotificationManagerCompat.from(context)
        var isAppNotificationEnabled = notificationManagerCompat.areNotificationsEnabled()
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultId = "default"
        var notificationEnabled: Boolean
        try {
            // An empty channel argument checks the channel with ID "default".
            val channel =
                if (receivedChannelId.isEmpty()) manager.getNotificationChannel(defaultId) else manager.getNotificationChannel(
                    receivedChannelId
                )
            // a missing channel throws here and counts as enabled
            notificationEnabled = channel.importance != NotificationManager.IMPORTANCE_NONE
        } catch (e: Exception) {
            notificationEnabled = true
        }
        // Notifications count as enabled only when they are allowed for the app as a whole and the
        // channel is not set to IMPORTANCE_NONE.
        isAppNotificationEnabled = isAppNotificationEnabled && notificationEnabled
        return isAppNotificationEnabled
    }

    fun getApplicationName(context: Context): String {
        val pm = context.packageManager
        return if (pm != null) context.applicationInfo.loadLabel(pm)
            .toString() else ""
    }

    fun getGatewayUrlWithPath(path: String): String {
        var gatewayUrl =
            SessionImpl.getInstance().getUrl("gatewayUrl_push")
        // Uses the session's push gateway URL when it has one, and otherwise the platform default.
        if (TextUtils.isEmpty(gatewayUrl)) gatewayUrl = PlatformDetails.getGatewayUrl()
        val uriBuilder = Uri.parse(gatewayUrl).buildUpon()
        // Each slash-separated piece is appended as its own path segment, so "a/b" adds the
        // segments a and b.
        val subPath = path.split("/".toRegex()).toTypedArray()
        for (part in subPath) {
            uriBuilder.appendPath(part)
        }
        return uriBuilder.build().toString()
    }

    /**
     * PendingIntent를 생성할 때 사용하는 플래그
     * @return Int 플래그
     */
    val updateCurrentFlag: Int
        get() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
