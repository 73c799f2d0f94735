/*
 * Opens a self-certification page and tracks its outcome from the URL paths the page navigates to.
 * onLoadUrl builds the page URL from the session's "selfCertificationUrl" and encodes game and
 * player values as a query. The custom web client sets isSucceed and logs when a success or error
 * path is loaded. onClosed then turns any non-null close result without a prior success into a
 * canceled result. All logs go through sendLog with one of three detail IDs.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class SelfCertification : Contents() {
    companion object {
        private val TAG = SelfCertification::class.java.name
        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"

        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
    }

    override val global: Global
        get() = SelfCertificationGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    /**
     * These values are forced, so the page always has a title bar and a progress bar and never has
     * dim, a floating back button, a controller bar, the not-show-today option or immersive mode.
     */
    override val forcedConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Set only by the web client when a success path loads; onClosed reads it to decide whether a
     * close counts as canceled.
     */
    internal var isSucceed = false

    override fun onLoadUrl(context: Context): URLResult {
        val selfCertificationUrl = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        // A null or empty base URL ends the load with ERROR_CODE_EMPTY_URL.
        if (selfCertificationUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        // Segments are appended to the base path, e.g. base path "/a" becomes
        // "/a/s3/mobileSelfAuth".
        val uri = Uri.parse(selfCertificationUrl).buildUpon()
            .appendPath("s3")
            .appendPath("mobileSelfAuth")
            .build()

        // A separate Builder is used only to get the encoded query, e.g.
        // "gameCode=G&gameToken=&playerId=P" when the token is null, since missing values become
        // empty strings; it is passed as UTF-8 bytes.
        val queryParams = Uri.Builder()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", SessionImpl.getInstance().gameToken ?: "")
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID ?: "")
            .build()
            .encodedQuery

        return URLResult(uri.toString(), queryParams?.toByteArray(Charsets.UTF_8))
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // A null eventResult is returned unchanged; a non-null one without success logs a failure
        // and becomes RESULT_CODE_SELF_CERTIFICATION_CANCELED.
        if (!isSucceed && eventResult != null) {
            sendLog(DETAIL_ID_FAILED)
            return resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }

        return eventResult
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Only the path is matched with endsWith, so query strings do not affect
                // detection; both branches still defer to super, so navigation itself is not
                // altered.
                val path = url?.let { Uri.parse(it).path }
                if (path?.endsWith(URL_PATH_SUCCESS) == true) {
                    isSucceed = true
                    sendLog(DETAIL_ID_SUCCEED)
                } else if (path?.endsWith(URL_PATH_FAILED) == true) {
                    sendLog(DETAIL_ID_FAILED)
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * Each log carries the game code and this content's trackingId, with detailID taken from the
     * DETAIL_ID constants.
     */
    internal fun sendLog(detailID: Int) {
        val params = hashMapOf(
            "GameCode" to Configuration.getGameCode(),
            "TrackingId" to trackingId
        )
        LogImpl.getInstance().sendPlatformLog(1, detailID, params)
    }
}
