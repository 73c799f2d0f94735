/*
 * Registers one in-process broadcast receiver for the app's push-click action and handles each
 * click broadcast it receives. setOnIntentEventReceiver must run before any click can be handled,
 * and later calls do nothing because the stored receiver acts as a guard. Each received intent
 * goes to pushClick. It reports the click through PushNotificationLog when the attached log has a
 * game code, and opens an http or https URL in a viewer activity.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log

import com.zalvovan.pushnotification.impl.PushNotificationLog

import org.json.JSONObject

internal object NotificationClickReceiver {
    private const val TAG = "NotificationClick"

    /**
     * Non-null once registered and never cleared here, so at most one registration happens per
     * process.
     */
    private var mOnNewIntentReceiver: BroadcastReceiver? = null

    internal fun setOnIntentEventReceiver(context: Context) {
        Log.d(TAG, "Set intent event receiver")

        if (mOnNewIntentReceiver == null) {
            mOnNewIntentReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, receivedIntent: Intent?) {
                    if (ctx != null) {
                        pushClick(ctx, receivedIntent)
                    } else {
                        Log.w(TAG, "Context is null")
                    }
                }
            }

            val filter = IntentFilter()
            // The action is scoped to the package name, e.g. "com.example.app.push.action.CLICK".
            filter.addAction(context.packageName + ".push.action.CLICK")

            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
            // action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mOnNewIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(mOnNewIntentReceiver, filter)
            }
        }
    }

    private fun pushClick(context: Context, intent: Intent?) {
        if (intent != null) {
            val broadcastSenderName = intent.getStringExtra("broadcastSenderName")
            if (broadcastSenderName != null) {
                Log.d(TAG, "Received new intent event from $broadcastSenderName")
            }

            val pushClickLog = intent.getStringExtra("pushClickLog")
            pushClickLog?.let {
                val jsonObject = JSONObject(pushClickLog)
                val gameCode = jsonObject.optString("gameCode")
                val pushId = jsonObject.optString("pushId")
                // abTest is null when the key is absent, and -1 when the key is present but its
                // value can't be read as an int.
                val abTest = if (jsonObject.has("abTest")) jsonObject.optInt("abTest", -1) else null
                // optString returns "" for a missing gameCode, so no click is logged in that case.
                if (gameCode.isNotEmpty()) {
                    PushNotificationLog.clickNotification(gameCode, pushId, abTest)
                }
            }
            val pushExecuteUrl = intent.getStringExtra("pushExecuteUrl")
            pushExecuteUrl?.let {
                if (it.isNotEmpty() && (it.contains("http://") || it.contains("https://"))) {
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                    // Starting an activity from a context that may not be an Activity requires a
                    // new task.
                    viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(viewIntent)
                }
            }
        }
    }
}
