/*
 * Opens the purchase-limit page as kit contents and lets its web view client close it. onLoadUrl
 * builds the page URL from the session, and onOpened keeps the controller. The
 * BuyLimitWebViewClient made for each controller can call closeThisWebView, which does nothing
 * before onOpened.
 */
package com.zalvovan.uiview.tos.buylimit

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The signed-in player's purchase-limit page (GMC2 "buyLimitUrl"): WebView.contents(BuyLimitContents(listener)).show().
 * Its buylimit link hands the chosen level and expiry to the listener and closes the page.
 */
class BuyLimitContents(val listener: Listener) : Contents() {
    interface Listener {
        fun onReceived(level: Int, expire: Long)
        fun onReportPlatformLog(message: String, errorCode: Int)
        fun onReportHandledException(e: Exception)
    }

    companion object {
        const val TAG = "BuyLimitContents"
        const val RESULT_SUCCESS = WebViewResult.RESULT_CODE_OK
    }

    private var controller: BaseWebViewController? = null

    override val global: Global
        get() = BuyLimitGlobal

    /**
     * Turns off the not-show-today option for this page.
     */
    override val forcedConfig: WebViewConfig = WebViewConfig().useNotShowToday(false)

    override fun onLoadUrl(context: Context): URLResult {
        // Any non-null sign-in result ends loading with that result.
        checkSignIn()?.let { return it }
        val url = SessionImpl.getInstance().getUrl("buyLimitUrl")
        if (url.isNullOrEmpty()) return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        return URLResult(Uri.parse(url).buildUpon().appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID).build().toString(), null)
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        this.controller = controller
    }

    fun closeThisWebView(resultCode: Int) {
        // The result carries the given code and an empty message.
        controller?.close(WebViewResult(resultCode, ""))
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = BuyLimitWebViewClient(controller, this)
}

object BuyLimitGlobal : Contents.Global() {
    override val contentsCode = 11
    override val contentsName = "buylimit"
}
