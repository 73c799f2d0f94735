/*
 * Intercepts navigations in the buy-limit web view. For URLs that isMatchedUrl accepts for the
 * deep-link scheme and "nmwebview", the "buylimit" path passes a level and an expiry to the
 * contents' listener and closes the view. The "sendlog" path forwards log ids and a JSON
 * description to TosLog. App-event URLs are launched as deep links and close the view with
 * success, and every other URL goes to the base client.
 */
package com.zalvovan.uiview.tos.buylimit

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

internal class BuyLimitWebViewClient(private val controller: BaseWebViewController, val contents: BuyLimitContents) : NMWebViewClient(controller) {

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        // A null URL is handled as an empty string.
        val uri = Uri.parse(url ?: "")
        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
            if (WebViewDeepLinkUtil.matches(uri.path, "buylimit")) {
                callbackBuyLimit(uri)
                // Returning true marks the navigation as consumed, so the base client never sees
                // it.
                return true
            }
            if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                sendLog(uri)
                return true
            }
        }
        // App event links are forwarded as deep links and close the web view
        if (NMWebViewClient.URLType.get(url, BuyLimitGlobal.contentsName) == NMWebViewClient.URLType.APP_EVENT) {
            WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
            contents.closeThisWebView(BuyLimitContents.RESULT_SUCCESS)
            return true
        }
        return super.onPageLoading(view, url)
    }

    /**
     * Example: level=3&expire=1700 calls onReceived(3, 1700) and then closes with success. A
     * missing level is reported as a platform log, and nothing else happens.
     */
    private fun callbackBuyLimit(data: Uri) {
        var level = data.getQueryParameter("level")
        if (level == null) {
            level = ""
        }
        var expire = data.getQueryParameter("expire")
        if (expire == null) {
            expire = ""
        }
        if (level.length == 0) {
            Log.d(BuyLimitContents.TAG, "/buylimit level is null or empty")
            contents.listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005)
            return
        }
        try {
            // A missing expire becomes "", whose toLong throws; then onReceived and the close are
            // both skipped and the view stays open.
            contents.listener.onReceived(level.toInt(), expire.toLong())
            contents.closeThisWebView(BuyLimitContents.RESULT_SUCCESS)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            contents.listener.onReportHandledException(e)
        }
    }

    /**
     * Missing parameters become "", so an absent id fails in toInt and an absent logDes fails in
     * JSONObject. Every listed failure goes to the listener instead of being thrown, and no log is
     * sent.
     */
    private fun sendLog(uri: Uri) {
        var logId = uri.getQueryParameter("logId")
        if (logId == null) {
            logId = ""
        }
        var logDetailId = uri.getQueryParameter("logDetailId")
        if (logDetailId == null) {
            logDetailId = ""
        }
        var logDes = uri.getQueryParameter("logDes")
        if (logDes == null) {
            logDes = ""
        }
        try {
            TosLog.send(logId.toInt(), logDetailId.toInt(), Utils.toMap(JSONObject(logDes)))
        } catch (e: NumberFormatException) {
            contents.listener.onReportHandledException(e)
        } catch (e: JSONException) {
            contents.listener.onReportHandledException(e)
        } catch (e: NullPointerException) {
            contents.listener.onReportHandledException(e)
        }
    }
}
