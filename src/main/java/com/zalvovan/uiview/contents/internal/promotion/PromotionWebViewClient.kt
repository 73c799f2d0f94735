/*
 * Handles page navigations in promotion WebViews by routing deep links and sending click and close
 * logs before deferring to NMWebViewClient. Each URL is classified with URLType.get. Non-default
 * links from a view that is not visible are queued on the controller. A kakaotalk scheme opens
 * externally, and SHOW, RUN and MARKET start deep links; each of these consumes the navigation by
 * returning true. OTHER_KIT, APP_EVENT and DEFAULT only log and then fall through to the
 * superclass. Every log call receives the current promotion and index with a numeric code for the
 * action.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class PromotionWebViewClient(private val promotionController: PromotionController) : NMWebViewClient(promotionController) {
    companion object {
        private val TAG = PromotionWebViewClient::class.java.name
    }

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        // An Activity is needed to start intents; when the context is not one, false is returned
        // without routing or logging.
        val activity = view?.context as? Activity ?: return false

        val promotionData = promotionController.currentPromotion
        val promotionIndex = promotionController.promotionIndex
        val uri = Uri.parse(url ?: "")
        val urlType = URLType.get(url, controller.contentsName)

        // Hidden views are preloaded later promotions, so their non-default links are handed to
        // the controller and the navigation is consumed; DEFAULT links still load in hidden views.
        if (view?.visibility != View.VISIBLE && urlType != URLType.DEFAULT) {
            promotionController.enqueueDeeplink(view, url ?: "")
            return true
        }

        // Checked before the type switch, so a kakaotalk scheme is handled this way whatever its
        // URLType.
        if (isKakaoTalk(uri)) {
            startKakaoTalkDeepLink(activity, uri)
            return true
        }

        when (urlType) {
            URLType.SHOW -> {
                startShowDeepLink(activity, uri, promotionData, promotionIndex)
                return true
            }
            URLType.RUN -> {
                startRunDeepLink(activity, uri, promotionData, promotionIndex)
                return true
            }
            URLType.MARKET -> {
                startMarketDeepLink(activity, url)
                return true
            }
            URLType.OTHER_KIT -> {
                PromotionLog.sendClickLog(promotionData, promotionIndex, 4)
            }
            URLType.APP_EVENT -> {
                PromotionLog.sendClickLog(promotionData, promotionIndex, 4)
                PromotionLog.sendCloseLog(promotionData, promotionIndex, 3)
            }
            URLType.DEFAULT -> {
                if (!(promotionData?.url).equals(url, ignoreCase = true)) {
                    Log.d(TAG, "DEFAULT WINDOW")
                    PromotionLog.sendClickLog(promotionData, promotionIndex, 1)
                }
            }
            else -> {}
        }

        // Reached for every type not consumed above, including OTHER_KIT and APP_EVENT after their
        // logs.
        return super.onPageLoading(view, url)
    }

    private fun isKakaoTalk(uri: Uri): Boolean {
        return WebViewDeepLinkUtil.matches(uri.scheme, "kakaotalk")
    }

    private fun startKakaoTalkDeepLink(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")))
        }
    }

    private fun startShowDeepLink(context: Context, uri: Uri, promotionData: PromotionData?, promotionIndex: Int) {
        val url = uri.getQueryParameter("url")
        Log.d(TAG, "/show url:$url")
        // A missing or empty url parameter skips the log and the deep link, but onPageLoading
        // still returns true, so the page does not navigate.
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "/show url is null or empty")
            return
        }
        PromotionLog.sendClickLog(promotionData, promotionIndex, 2)
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    private fun startRunDeepLink(activity: Activity, uri: Uri, promotionData: PromotionData?, promotionIndex: Int) {
        val gameCode = uri.getQueryParameter("gamecode")
        Log.d(TAG, "/run gameCode:$gameCode")
        if (TextUtils.isEmpty(gameCode)) {
            Log.d(TAG, "/run gameCode is null or empty")
            return
        }
        PromotionLog.sendClickLog(promotionData, promotionIndex, 3)
        // The lambda logs a close and closes the controller; when it runs is decided by
        // WebViewDeepLinkUtil.
        WebViewDeepLinkUtil.startRunDeepLink(activity, gameCode) {
            PromotionLog.sendCloseLog(promotionData, promotionIndex, 4)
            controller.close()
        }
    }

    private fun startMarketDeepLink(context: Context, url: String?) {
        // Unlike show and run, market links send no click log.
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }
}
