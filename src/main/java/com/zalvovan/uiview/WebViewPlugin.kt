/*
 * Bridges host lifecycle, session, permission, activity-result and deep-link callbacks to the
 * WebView content layer. Session callbacks go to Contents first and are then re-sent through
 * WebViewBroadcast, like the remaining lifecycle callbacks. Callback arguments are packed into a
 * Bundle under the broadcast's extra keys. The current Activity is looked up from ActivityManager
 * on every access rather than stored, so a callback that arrives before an activity is registered
 * gets a null context. One shared instance is exposed through the lazily created companion
 * property.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

class WebViewPlugin : IUIView, IDeepLink {

    /**
     * Runs on each construction; the lazy companion instance constructs only once.
     */
    init {
        Log.i(TAG, "[Plug-in Version] WebView : ${WebView.VERSION}")
    }

    /**
     * Re-read on every access, so it follows whichever Activity ActivityManager holds at that
     * moment.
     */
    private val activity: Activity?
        get() = ActivityManager.getInstance().activity

    private val appContext: Context?
        get() = activity?.applicationContext

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")

        // The version is reported only when it differs from the one last stored, so the log goes
        // out once per version change rather than on every session.
        if (isNewVersion(appContext)) {
            WebViewLog.sendNewVersion("WebView", WebView.VERSION, ConfigurationImpl.getInstance().gameCode)
        }

        Contents.onCreatedSession()
    }

    /**
     * Returns true at most once per new version, because on a mismatch it stores the current
     * version before answering and the next call then sees a match; with no context it returns
     * false and stores nothing.
     */
    private fun isNewVersion(context: Context?): Boolean {
        if (context == null) return false

        if (WebViewPreference.getKitVersion(context) != WebView.VERSION) {
            WebViewPreference.saveKitVersion(context, WebView.VERSION)
            return true
        }

        return false
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        Contents.onInitializedSession()
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        Contents.onUpdatedSession(actionCode)
        // The action code reaches Contents and is also forwarded to broadcast listeners under
        // EXTRA_ACTION_CODE.
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onResume() {
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onPause() {
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        bundle.putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
        // A missing Intent or Uri becomes an empty string rather than a missing key, while absent
        // extras and clip data are put as null values.
        bundle.putString(WebViewBroadcast.EXTRA_DATA, data?.data?.toString() ?: "")
        bundle.putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)
        bundle.putParcelable(WebViewBroadcast.EXTRA_CLIP_DATA, data?.clipData)
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        bundle.putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
        bundle.putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onStop() {
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onDestroy() {
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        val bundle = Bundle()
        // A null configuration is sent as orientation 0, which is ORIENTATION_UNDEFINED in
        // Android's Configuration.
        bundle.putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: 0)
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun close() {
        /* do nothing */
    }

    override fun setLocation(lower: Int, upper: Int) {
        /* do nothing */
    }

    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        // The Activity passed on may be null if none is currently registered.
        Contents.onDeepLink(activity, uri)
    }

    /**
     * Hidden from callers at compile time; if reached anyway it never loads anything and always
     * reports failure to the listener, since no URL is known here.
     */
    @Deprecated("This method not working", level = DeprecationLevel.HIDDEN)
    override fun show(location: Int, listener: UIView.UIViewListener?) {
        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")
        listener?.onFailed()
    }

    companion object {
        /**
         * Created on first access; Kotlin's default lazy mode synchronizes that first creation.
         */
        @JvmStatic
        val instance by lazy { WebViewPlugin() }

        private val TAG = WebViewPlugin::class.java.name

        /**
         * A mutable listener held on the companion and therefore shared by every WebViewPlugin
         * instance in the process.
         */
        var onDeepLinkListener: OnWebViewEventListener? = null
    }
}
