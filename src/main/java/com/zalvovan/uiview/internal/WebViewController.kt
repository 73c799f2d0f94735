/*
 * Runs a web page inside a dialog and keeps the dialog's chrome in step with the page. The page is
 * loaded by GET or POST, and the web clients report page start, finish, history, title and
 * progress back here. Those reports drive the view manager's progress bar, back and forward
 * controls, refresh and stop toggle, and error view. Back presses, closes and broadcasts from the
 * host activity all go through the same close path, which lets Contents pick the final result
 * before the listener is told and the dialog is dismissed. After each page load, screen cutout
 * insets can be pushed into the page's own script.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.template.CutoutInfo
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no navigation state of its own. Page state lives in the WebView reached through
 * viewManager, and Contents supplies the clients, the view manager and the hooks that run on open,
 * close and broadcast.
 */
internal open class WebViewController(
    override val activity: Activity
    , val dialog: Dialog
    , override val contents: Contents
    , val listener: OnWebViewEventListener
    , val config: WebViewConfig.Value
) : BaseWebViewController {
    companion object {
        @JvmStatic
        private val TAG = WebViewController::class.java.name
    }

    /**
     * Falls back to the global contents name when the kit name is null or empty, so an empty kit
     * name gives the same value as contentsName.
     */
    override val callbackKitName = contents.callbackKitName.let {
        if (it.isNullOrEmpty()) contents.global.contentsName else it
    }

    override val contentsName = contents.global.contentsName
    /**
     * Read once at construction and applied later by initSoftInputMode.
     */
    val softInputMode = contents.softInputMode

    /**
     * Reading this builds the lazy viewManager if it does not exist yet.
     */
    val contentView: View
        get() = viewManager.contentView

    override val trackingId: String?
        get() = contents.trackingId

    override val userData: HashMap<String, String>?
        get() = config.userData

    /**
     * Built on first access from Contents with this controller and config, so whichever method
     * touches viewManager first creates the views.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }
    val url = contents.url

    /**
     * Both clients are fetched from contents on every read rather than stored in this class.
     */
    val webViewClient: NMWebViewClient
        get() = contents.getWebViewClientInternal(this)

    val webChromeClient: NMWebChromeClient
        get() = contents.getWebChromeClientInternal(this)

    /**
     * Starts as true and changes only through initImmersiveMode.
     */
    var isImmersiveMode = true
        private set

    fun initImmersiveMode(isImmersiveMode: Boolean) {
        // The dialog window is switched first, and the flag is recorded afterwards.
        ViewUtil.setImmersiveMode(dialog.window, isImmersiveMode)
        this.isImmersiveMode = isImmersiveMode
    }

    open fun loadUrlOnCreate() {
        // A null postData means a GET load, and anything else posts that body to the same url.
        // Nothing loads when the view manager has no WebView.
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: ByteArray(0))
        }
    }

    /**
     * At page start the refresh button is swapped for stop, and the progress bar is shown.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.run {
            setProgressBarVisible(true)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(showRefresh = false)
        }
    }

    /**
     * Mirrors onPageStarted, and also shows the error view only when the load failed.
     */
    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.run {
            setProgressBarVisible(false)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(showRefresh = true)
            setErrorViewVisible(isError)
        }
        // Cutout insets are sent only when dimming is off, after every finished load, so that the
        // page's script is present to receive them.
        if (!config.useDim) {
            sendCutoutInfoToWeb(viewManager.webView, viewManager.cutoutInfo)
        }
    }

    /**
     * History changes update only the navigation controls and leave progress alone.
     */
    open fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        viewManager.run {
            syncFloatingBack()
            syncControllerBarBackForward()
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        when {
            title.isNullOrEmpty() || title.contains("://") -> {
                viewManager.titleText?.run {
                    text = ""
                }
            }

            else -> {
                viewManager.titleText?.run {
                    text = title
                }
            }
        }
    }

    override fun addFullScreenView(fullScreenView: View, callback: WebChromeClient.CustomViewCallback) {
        // The full-screen view is placed on top of the main frame, and nothing happens if the
        // frame is missing.
        viewManager.mainFrame?.addView(fullScreenView)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.run {
            progress = newProgress
        }
    }

    open fun setContentView() {
        dialog.setContentView(viewManager.contentView)
    }

    /**
     * The view manager adapts first, and then the dialog layout is recomputed.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        viewManager.onConfigurationChanged(newConfig)
        requestChangeLayout()
    }

    open fun onBackPressed() {
        // Back presses are handled in priority order: leave full screen, then go back in history,
        // then close. Only an NMWebView can report full-screen state.
        if ((viewManager.webView as? NMWebView)?.isFullScreen == true) {
            (viewManager.webView as? NMWebView)?.onHideCustomView()
        } else if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    /**
     * Closes with no explicit result by default, and subclasses can change what a final back press
     * does.
     */
    open fun onBackPressedClose() {
        close()
    }

    open fun onOpened() {
        // The listener hears OPENED before the Contents hook runs.
        listener.onEvent(
            WebViewState.OPENED,
            WebViewResult.RESULT_OK
        )
        contents.onOpenedInternal(activity, this)
    }

    override fun close(onClosedResult: WebViewResult?) {
        // Contents turns the requested result into the final one. If it returns null, no CLOSED
        // event is sent, but the dialog is still dismissed.
        val result = contents.onClosedInternal(activity, this, onClosedResult)
        result?.run {
            listener.onEvent(
                WebViewState.CLOSED,
                result
            )
        }
        dialog.dismiss()
    }

    override fun doNotShowToday() {
        // The key is saved before closing, so the suppression is recorded even though the dialog
        // goes away.
        WebViewPreference.with(activity, contents.global.preferenceConfig).saveNotShowToday(
            contents.doNotShowTodayKey
        )
        close()
    }

    /**
     * Set only when the soft input mode is ADJUST_RESIZE, and otherwise stays null.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    open fun onDismiss() {
        // The layout listener is released before the WebView is destroyed.
        ViewUtil.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        (viewManager.webView as? NMWebView)?.onDestroy()
    }

    fun initSoftInputMode(dialog: Dialog) {
        // ADJUST_RESIZE is emulated through a ViewUtil layout listener instead of the window flag.
        // Other modes are set directly on the window, which does nothing when the window is null.
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            forcedAdjustSizeListener = ViewUtil.applyAdjustResize(dialog)
        } else {
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    /**
     * Name of the page function that receives cutout data. A subclass that returns null turns the
     * sending off.
     */
    protected open val jsCutoutFunctionName: String? = "setCutout"
    /**
     * Returns null without cutout info. Otherwise it builds JSON with the rotation as a string and
     * a CSS-style margin "0px Rpx 0px Lpx", where R and L are the right and left safe insets
     * converted to dp. Top and bottom are always 0px.
     */
    protected open fun parseToJsCutoutFunctionParam(cutoutInfo: CutoutInfo?): String? {
        cutoutInfo ?: return null
        return JSONObject().apply {
            put("rotation", cutoutInfo.screenOrientation.toString())
            put("margin", StringBuilder().run {
                append("0px ")
                append(ViewUtil.pixelToDp(cutoutInfo.safeInsetRight))
                append("px ")
                append("0px ")
                append(ViewUtil.pixelToDp(cutoutInfo.safeInsetLeft))
                append("px")
                toString()
            })

            put(
                // 웹뷰에는 cutout rect를 pixel이 아닌 dp값으로 알려줌
                "area", JSONArray().apply {
                    // Each notch rect becomes "top right bottom left" in dp, following CSS
                    // shorthand order.
                    cutoutInfo.notchPositions.forEach { rect ->
                        put(StringBuilder().run {
                            append(ViewUtil.pixelToDp(rect.top))
                            append("px ")
                            append(ViewUtil.pixelToDp(rect.right))
                            append("px ")
                            append(ViewUtil.pixelToDp(rect.bottom))
                            append("px ")
                            append(ViewUtil.pixelToDp(rect.left))
                            append("px")
                            this.toString()
                        })
                    }
                }
            )
        }.run {
            toString()
        }
    }

    open fun sendCutoutInfoToWeb(webView: WebView?, cutoutInfo: CutoutInfo?) {
        // Each missing piece (WebView, function name or parameter) is logged, and the method
        // returns before any script runs.
        webView ?: run {
            Log.d(TAG, "webview is null")
            return
        }
        jsCutoutFunctionName ?: run {
            Log.d(TAG, "jsCutoutFunctionName is null")
            return
        }
        val jsCutoutFunctionParam = parseToJsCutoutFunctionParam(cutoutInfo)
            ?: run {
                Log.d(TAG, "jsCutoutFunctionParam is null")
                return
            }

        // typeof jsCutoutFunctionName
        webView.evaluateJavascript(
            "typeof $jsCutoutFunctionName"
        ) { isFunction ->
            when {
                // evaluateJavascript hands back a JSON-encoded value, so a string arrives wrapped
                // in quotes and is compared case-insensitively with "function" in quotes.
                isFunction.isNullOrEmpty() ||
                !isFunction.equals("\"function\"", true) -> {
                    Log.d(TAG, "sendCutoutInfoToWeb : Not defined js cutout function")
                }

                else -> {
                    // jsCutoutFunctionName(jsCutoutFunctionParam)
                    StringBuilder().run {
                        append(jsCutoutFunctionName)
                        append("(")
                        append(jsCutoutFunctionParam)
                        append(")")
                        this.toString()
                    }.also {
                        Log.d(TAG, "sendCutoutInfoToWeb : $it")
                        webView.evaluateJavascript(it, null)
                    }
                }
            }
        }
    }

    /**
     * Each call creates a separate receiver with its own main-thread handler.
     */
    fun getBroadcastReceiver() = object : WebViewBroadcast.WebViewBroadcastReceiver() {
        private val handler = Handler(Looper.getMainLooper())

        override fun onReceive(context: Context?, intent: Intent) {
            val extras: Bundle? = intent.extras
            if (extras == null) {
                Log.w(TAG, "extras is null")
                return
            }

            Log.d(TAG, extras.toString())
            // A missing action becomes an empty string, which lands in the unknown-action branch
            // unless Contents handles it.
            val action: String = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
            // Contents gets the first look at every action, and returning true stops all default
            // handling.
            if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewController)) {
                return
            }
            when (action) {
                // Reports CLOSED to the listener without dismissing the dialog.
                WebViewBroadcast.ACTION_CALL_ON_CLOSED -> {
                    listener.onEvent(
                        WebViewState.CLOSED,
                        WebViewResult.RESULT_OK
                    )
                    return
                }

                WebViewBroadcast.ACTION_CALL_ON_REWARDED -> {
                    listener.onEvent(
                        WebViewState.REWARDED,
                        WebViewResult.RESULT_OK
                    )
                    return
                }

                WebViewBroadcast.ACTION_CLOSE -> {
                    // 트래킹 아이디가 있고 요청된 트래킹 아이디가 다를 시 닫지 않는다.
                    if (extras.getString(WebViewBroadcast.EXTRA_CLOSE_ID) != null
                        && !(extras.getString(WebViewBroadcast.EXTRA_CLOSE_ID)
                            .equals(contents.trackingId))
                    ) {
                        return
                    }
                    // Int.MIN_VALUE marks a missing result code, which gives a null result.
                    // Otherwise the result carries the code, the message ("" if absent) and
                    // optional data.
                    val onClosedResult = extras.getInt(
                        WebViewBroadcast.EXTRA_RESULT_CODE,
                        Int.MIN_VALUE
                    ).run {
                        if (this == Int.MIN_VALUE) {
                            null
                        } else {
                            val msg = extras.getString(WebViewBroadcast.EXTRA_MESSAGE) ?: ""
                            val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                            WebViewResult(this, msg, data)
                        }
                    }
                    close(onClosedResult)
                }

                WebViewBroadcast.ACTION_ON_RESUME -> {
                    // Pending callbacks are dropped first, so several resumes within 300 ms lead
                    // to a single show and a single WebView resume.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300)
                }

                WebViewBroadcast.ACTION_ON_PAUSE -> {
                    viewManager.webView?.onPause()
                }

                WebViewBroadcast.ACTION_ON_STOP -> {
                    // Hides the dialog without dismissing it, so a later resume can show it again.
                    dialog.hide()
                }

                WebViewBroadcast.ACTION_ON_DESTROY -> {
                    close()
                }

                WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED -> {
                    val newConfig = Configuration().apply {
                        // Only orientation is copied into a fresh Configuration, and it reads as 0
                        // when the extra is missing.
                        orientation =
                            extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    }
                    onConfigurationChanged(newConfig)
                }

                WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION -> Unit
                WebViewBroadcast.ACTION_ON_SIGNED_SESSION -> Unit
                WebViewBroadcast.ACTION_ON_UPDATED_SESSION -> {
                    extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                }

                // Activity results are forwarded only when the WebView is an NMWebView.
                WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT -> {
                    (viewManager.webView as? NMWebView)?.onActivityResult(extras)
                }

                WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT -> {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                }

                else -> {
                    Log.w(TAG, "unknown action")
                }
            }
        }
    }


    /**
     * Delegates to the view manager, which needs the dialog to resize its window.
     */
    internal fun requestChangeLayout() {
        viewManager.requestChangeLayout(dialog)
    }
}
