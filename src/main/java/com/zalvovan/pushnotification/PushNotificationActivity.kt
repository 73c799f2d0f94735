package com.zalvovan.pushnotification

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zalvovan.pushnotification.remote.NotificationClickReceiver

/**
 * Transparent relay. A notification click (Android 12+ allows no receiver trampoline) is broadcast to
 * NotificationClickReceiver, which logs it and opens its URL; a click without a URL opens the game.
 * With EXTRA_REQUEST_PERMISSION it asks for the notification permission for PushNotification.
 */
class PushNotificationActivity : Activity() {
    companion object {
        const val EXTRA_REQUEST_PERMISSION = "requestNotificationPermission"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission request skips the click broadcast and finishes only in
        // onRequestPermissionsResult, so the activity stays until the dialog is answered.
        if (intent.getBooleanExtra(EXTRA_REQUEST_PERMISSION, false)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            return
        }
        // Runs before the broadcast, which setPackage limits to this app's own receivers.
        NotificationClickReceiver.setOnIntentEventReceiver(applicationContext)
        sendBroadcast(Intent("$packageName.push.action.CLICK").setPackage(packageName).putExtras(intent)
            .putExtra("broadcastSenderName", javaClass.simpleName))
        // With a URL the receiver opens it, so the game is launched only for clicks without one.
        if (intent.getStringExtra("pushExecuteUrl").isNullOrEmpty()) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The grant result is not passed on, and the activity finishes either way.
        PushNotification.onRequestPermissionResult(applicationContext)
        finish()
    }
}
