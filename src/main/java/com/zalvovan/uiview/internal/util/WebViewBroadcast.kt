/*
 * Delivers messages inside the process: receivers register in one shared list, and send hands each
 * of them its own Intent carrying the extras, synchronously on the caller's thread. The string
 * constants name the extra keys and the action values, and the action travels under EXTRA_ACTION.
 * The convenience senders build that bundle from an explicit action, from the calling method's
 * name, or, for requestClose, from a result and an optional close id.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult

import kotlin.jvm.JvmStatic

internal object WebViewBroadcast {
    private val TAG: String = WebViewBroadcast::class.java.name

    /**
     * Every access synchronizes on this list. It holds each receiver at most once, and its order
     * is the delivery order.
     */
    private val mListeners: ArrayList<WebViewBroadcastReceiver> = ArrayList<WebViewBroadcastReceiver>()

    @JvmStatic val EXTRA_ACTION: String = "action"
    @JvmStatic val EXTRA_CLOSE_ID: String = "closeId"
    @JvmStatic val EXTRA_ACTION_CODE: String = "actionCode"
    @JvmStatic val EXTRA_REQUEST_CODE: String = "requestCode"
    @JvmStatic val EXTRA_PERMISSIONS: String = "permissions"
    @JvmStatic val EXTRA_GRANT_RESULTS: String = "grantResults"
    @JvmStatic val EXTRA_RESULT_CODE: String = "resultCode"
    @JvmStatic val EXTRA_DATA: String = "data"
    @JvmStatic val EXTRA_EXTRAS: String = "extras"
    @JvmStatic val EXTRA_CLIP_DATA: String = "clipData"
    @JvmStatic val EXTRA_ORIENTATION: String = "orientation"
    @JvmStatic val EXTRA_MESSAGE: String = "message"

    @JvmStatic val ACTION_CALL_ON_CLOSED: String = "callOnClosed"
    @JvmStatic val ACTION_CALL_ON_REWARDED: String = "callOnRewarded"

    @JvmStatic val ACTION_CLOSE: String = "close"

    @JvmStatic val ACTION_ON_RESUME: String = "onResume"
    @JvmStatic val ACTION_ON_PAUSE: String = "onPause"
    @JvmStatic val ACTION_ON_STOP: String = "onStop"
    @JvmStatic val ACTION_ON_DESTROY: String = "onDestroy"
    @JvmStatic val ACTION_ON_CONFIGURATION_CHANGED: String = "onConfigurationChanged"
    @JvmStatic val ACTION_ON_ACTIVITY_RESULT: String = "onActivityResult"
    @JvmStatic val ACTION_ON_REQUEST_PERMISSIONS_RESULT: String = "onRequestPermissionsResult"
    @JvmStatic val ACTION_ON_INITIALIZED_SESSION: String = "onInitializedSession"
    @JvmStatic val ACTION_ON_SIGNED_SESSION: String = "onSignedSession"
    @JvmStatic val ACTION_ON_UPDATED_SESSION: String = "onUpdatedSession"

    @JvmStatic
    fun registerReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners) {
            // A repeated registration is ignored, so each receiver gets a message only once.
            if (mListeners.contains(receiver)) return@synchronized
            mListeners.add(receiver)
        }
    }

    @JvmStatic
    fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners) {
            if (!mListeners.contains(receiver)) return@synchronized
            mListeners.remove(receiver)
        }
    }

    @JvmStatic
    fun send(applicationContext: Context?, extras: Bundle) {
        // The lock is held while receivers run. Monitors are reentrant, so calls from the same
        // thread proceed, but register or unregister calls on other threads wait until delivery
        // ends.
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                // A copy, so a receiver may register or unregister from onReceive on this thread.
                for (receiver in ArrayList(mListeners)) {
                    // Each receiver gets a separate Intent, so one receiver changing its extras
                    // does not change what the next receiver sees.
                    val intent = Intent()
                    intent.putExtras(extras)
                    receiver.onReceive(applicationContext, intent)
                }
            }
        }
    }

    @JvmStatic
    fun send(applicationContext: Context?, action: String, extras: Bundle?) {
        val bundle = Bundle()
        // The action is written before putAll, so an "action" entry inside extras replaces the
        // given action.
        bundle.putString(EXTRA_ACTION, action)
        if (extras != null) bundle.putAll(extras)
        send(applicationContext, bundle)
    }

    @JvmStatic
    fun send(applicationContext: Context?, action: String) {
        send(applicationContext, action, null)
    }

    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?) {
        // Stack index 0 is getMethodName and index 1 is this method, so index 2 is its caller. A
        // caller method named onResume therefore sends the action "onResume", the value of
        // ACTION_ON_RESUME.
        send(applicationContext, getMethodName(1), null)
    }

    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?, addExtras: Bundle?) {
        send(applicationContext, getMethodName(1), addExtras)
    }

    private fun getMethodName(methodDepth: Int): String {
        val ste = Throwable().fillInStackTrace().stackTrace
        var methodName = "unknown"
        // If the stack is too shallow, the name falls back to "unknown".
        if (ste.size > methodDepth + 1) {
            methodName = ste[methodDepth + 1].methodName
        }
        return methodName
    }

    /**
     * The result code and message are added whenever a result is given. The data is sent only as
     * its toString() text, and a null closeId is left out. The message goes out with the
     * application context held by ActivityManager.
     */
    @JvmStatic
    fun requestClose(result: WebViewResult?, closeId: String?) {
        val bundle = Bundle()
        if (closeId != null) {
            bundle.putString(EXTRA_CLOSE_ID, closeId)
        }
        if (result != null) {
            bundle.putInt(EXTRA_RESULT_CODE, result.resultCode)
            bundle.putString(EXTRA_MESSAGE, result.message)
            if (result.data != null) bundle.putString(WebViewBroadcast.EXTRA_DATA, result.data.toString())
        }
        send(ActivityManager.getInstance().applicationContext, WebViewBroadcast.ACTION_CLOSE, bundle)
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?) {
        requestClose(result, null)
    }

    @JvmStatic
    fun requestClose() {
        // With no arguments, the close reports WebViewResult.RESULT_OK.
        requestClose(WebViewResult.RESULT_OK)
    }

    /**
     * The context passed to onReceive is whatever was handed to send, so it can be null.
     */
    abstract class WebViewBroadcastReceiver {
        abstract fun onReceive(context: Context?, intent: Intent)
    }
}
