package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.TermsOfService
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.uiview.tos.TosLogger

/**
 * The guardian e-mail page. Its link nm<gameCode>://nmwebview/coppa?status=4 (guardian asked) registers the child's
 * status and closes with code 1; closing the page goes back to the age entry (code -1) when it came from there.
 * As a page of the terms, its links to other kits carry close=termsofservice&callback=<the terms' callback, else
 * termsofservice>.
 */
internal class CoppaEmailContents(private val pageUrl: String, private val isFromShowCppAge: Boolean, private val listener: Listener) : Contents() {
    interface Listener {
        fun onRegister(onRegistered: (Boolean, String) -> Unit)
    }

    override val global: Global
        get() = CoppaEmailGlobal

    override val forcedConfig: WebViewConfig = WebViewConfig().useNotShowToday(false)

    init {
        callbackKitName = TermsOfService.instance.callback
        // opened by the terms kit, not by the game: like a page that a kit's link opens, it keeps the game's deep-link listener
        fromDeepLink = true
    }

    override fun onLoadUrl(context: Context): URLResult = URLResult(pageUrl, null)

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? =
        if (isFromShowCppAge && eventResult?.resultCode == WebViewResult.RESULT_CODE_OK) WebViewResult(Activity.RESULT_OK, "") else eventResult

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = object : NMWebViewClient(controller) {
        override fun onPageLoading(view: WebView?, url: String?): Boolean {
            val uri = Uri.parse(url ?: "")
            // Only nm<gameCode>://nmwebview/coppa is handled here; every other link takes the base
            // routing.
            if (!isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview") || !WebViewDeepLinkUtil.matches(uri.path, "coppa")) {
                return super.onPageLoading(view, url)
            }
            // Example: ...coppa?status=4 registers; a missing, non-numeric or other status is only
            // logged with its error code.
            val status = uri.getQueryParameter("status")
            when {
                status.isNullOrEmpty() -> TosLogger.w("[COPPA] DeepLink /coppa status null or empty", "-5103005")
                status.toIntOrNull() == null -> TosLogger.e("[COPPA] DeepLink /coppa status is not a number : $status", "-5103005")
                status.toInt() != CoppaManager.STATUS_CHILD_AND_AGREED -> TosLogger.w("[COPPA] DeepLink /coppa status is not Child And Agreed", "-5103006")
                else -> listener.onRegister { success, message ->
                    if (success) controller.close(WebViewResult(1, "")) else CoppaManager.showRegisterFailedDialog(message)
                }
            }
            // A coppa link never loads, valid or not.
            return true
        }
    }
}

object CoppaEmailGlobal : Contents.Global() {
    override val contentsCode = 10
    /**
     * Sharing the terms host makes termsofservice links count as this page's own in URLType, not
     * OTHER_KIT.
     */
    override val contentsName = TosDeepLinkManager.HOST
}
