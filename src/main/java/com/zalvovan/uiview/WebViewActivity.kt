/*
 * Hosts a WebView in a dialog inside its own activity. start() parks the WebView and its listener
 * in a static map under a new integer ID and sends only that ID in the Intent. onCreate removes
 * the entry, so each one is used at most once, and wires a WebViewController to the dialog.
 * Dismissing the dialog unregisters the broadcast receiver, tells the controller and finishes the
 * activity.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.util.CookieHelper

/**
 * The transparent activity that hosts a Contents' web view dialog: it builds the config and the controller, shows
 * the dialog, relays back presses and activity results, and finishes when the dialog is dismissed.
 */
class WebViewActivity : Activity() {
    companion object {
        private val TAG = WebViewActivity::class.java.name
        private const val EXTRA_ID = "webViewId"
        /**
         * Kept statically because a WebView object cannot travel in an Intent. An entry lives from
         * start() until onCreate removes it, and the map is not saved across process death.
         */
        private val pending = HashMap<Int, Pair<WebView, OnWebViewEventListener>>()
        private var lastId = 0

        fun start(activity: Activity, webView: WebView, listener: OnWebViewEventListener) {
            // IDs start at 1, so the default 0 from an Intent without the extra never matches.
            val id = ++lastId
            pending[id] = webView to listener
            try {
                activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(EXTRA_ID, id))
            } catch (e: ActivityNotFoundException) {
                // Removing the entry on failure keeps the map from holding a WebView that no
                // activity will take.
                pending.remove(id)
                listener.onEvent(WebViewState.FAILED, WebViewResult.Factory(webView.contents.global.contentsCode)
                    .create(WebViewResult.ERROR_CODE_UNKNOWN, errorMessage = "WebViewActivity is not in the manifest"))
            }
        }
    }

    private var controller: WebViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An ID with no entry, such as a recreated activity whose entry is already gone, finishes
        // at once without telling any listener.
        val (webView, listener) = pending.remove(intent.getIntExtra(EXTRA_ID, 0)) ?: run {
            Log.w(TAG, "No web view to show")
            finish()
            return
        }
        val contents = webView.contents
        val config = webView.buildConfig()
        CookieHelper.setZalvovanCookies(this, SessionImpl.getInstance().commonCookies)

        val dialog = object : ZalvovanDialog(this, 0) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                // controller is assigned below, before the dialog is shown, so it is set by the
                // time a back press arrives.
                controller?.onBackPressed()
            }
        }
        val webViewController = contents.global.getWebViewController(this, dialog, contents, listener, config)
        controller = webViewController
        webViewController.setContentView()
        val immersive = when (config.immersiveMode) {
            WebViewConfig.ImmersiveMode.USE -> true
            WebViewConfig.ImmersiveMode.NOT_USE -> false
            // NONE follows the immersive state of the current activity's window, as ViewUtil reads
            // it.
            WebViewConfig.ImmersiveMode.NONE -> ViewUtil.isImmersiveMode(ActivityManager.getInstance().activity?.window)
        }
        ViewUtil.setImmersiveMode(window, immersive)
        webViewController.initImmersiveMode(immersive)
        webViewController.initSoftInputMode(dialog)
        val receiver = webViewController.getBroadcastReceiver()
        WebViewBroadcast.registerReceiver(receiver)
        dialog.setOnDismissListener {
            // Pairs with the registration above, once per dialog.
            WebViewBroadcast.unregisterReceiver(receiver)
            webViewController.onDismiss()
            finish()
        }
        if (contents.isShowInvisibly) {
            // Invisible contents get alpha 0 and are untouchable, so the page runs while touches
            // reach what lies below.
            dialog.window?.let { it.attributes = it.attributes.apply { alpha = 0f }; it.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
        }
        // Loading starts before show(), and onOpened is reported only after the dialog is visible.
        webViewController.loadUrlOnCreate()
        dialog.show()
        webViewController.onOpened()
        webViewController.requestChangeLayout()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        WebViewPlugin.instance.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Closing only a still-showing dialog keeps the dismiss listener's finish() from leading
        // to a second close.
        controller?.let { if (it.dialog.isShowing) it.close() }
        super.onDestroy()
    }
}
