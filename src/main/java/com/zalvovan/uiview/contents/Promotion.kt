/*
 * Loads and shows promotion content for a numbered location. onLoadUrl checks the location range,
 * then sign-in (skipped for locations 801..900), then the skip count (only for the main location).
 * It then requests the promotion list and config and stores both in fields. forcedConfig and
 * isShowInvisibly read those fields, so they only reflect a finished load. The view manager and
 * web client get promotion-specific versions when the controller is a PromotionController and fall
 * back to the generic ones otherwise. Nested subclasses fix the location to PromotionGlobal's
 * constants.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

open class Promotion(location: Int) : LocationContents(location) {
    companion object {
        private val TAG = Promotion::class.java.name
    }

    /**
     * Written only by onLoadUrl. It stays null before any load, and it becomes null again when a
     * response carries no list.
     */
    internal var promotionList: MutableList<PromotionData>? = null
        private set

    /**
     * Source of forcedConfig's stroke colour and dim flag; null until a load stores a config.
     */
    private var promotionConfig: PromotionConfig? = null

    private data class PromotionResponse(
        val result: WebViewResult,
        val promotionList: MutableList<PromotionData>?,
        val config: PromotionConfig?
    )

    override val global: Global
        get() = PromotionGlobal

    /**
     * Dim is on and the title bar is off at first; the byGMC2 calls attach the stroke colour and
     * the "useDim" and "promotionFloatingBackButton" keys, each applied through its lambda.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("useDim", { config, value -> config.useDim(value) })
        .byGMC2Boolean("promotionFloatingBackButton", { config, value -> config.useFloatingBackButton(value) })

    /**
     * A getter, so each read builds a new config from the latest promotionConfig; before any load
     * both values passed in are null.
     */
    override val forcedConfig: WebViewConfig
        get() = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    /**
     * True only when the list is non-empty and its first item has contentsType 0; a null or empty
     * list gives false.
     */
    override val isShowInvisibly: Boolean
        get() = promotionList?.takeIf { it.isNotEmpty() }?.get(0)?.contentsType == 0

    override fun onLoadUrl(context: Context): URLResult {
        // Out-of-range locations such as 0 or 1001 are rejected before any sign-in check or
        // request, with the location passed as a string in the error.
        if (location < 1 || location > 1000) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_INVALID_LOCATION, null, false, null, location.toString()))
        }

        // Monitoring locations (801..900) are shown without sign-in
        if (location < 801 || location > 900) {
            // A non-null result from checkSignIn ends the load early.
            checkSignIn()?.let {
                return it
            }
        }

        if (location == PromotionGlobal.LOCATION_MAIN) {
            // Only location 1 (LOCATION_MAIN) consults the skip count; a non-null result stops the
            // load before any request is made.
            checkSkipCount(context)?.let {
                return it
            }
        }

        // toSync turns the listener callback into a returned value; it can yield null, which is
        // handled below.
        val response = WebViewUtil.toSync<PromotionResponse> { cont ->
            PromotionRequester.requestPromotion(location, fromDeepLink, object : PromotionRequester.OnResponsePromotionListener {
                override fun onResponse(
                    result: WebViewResult,
                    promotionList: MutableList<PromotionData>?,
                    config: PromotionConfig?
                ) {
                    cont.resume(PromotionResponse(result, promotionList, config))
                }
            })
        }

        // Both fields are overwritten even on failure, so a previous load's list and config are
        // replaced, possibly by null.
        promotionList = response?.promotionList
        promotionConfig = response?.config

        // A null response becomes ERROR_CODE_UNKNOWN.
        val result = response?.result ?: resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN)
        if (result == WebViewResult.RESULT_OK) {
            return URLResult(response?.promotionList.toString(), null)
        }

        return URLResult(result)
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        // The as? cast gives null for other controllers, so the show log then gets a null
        // promotion and index 0.
        val promotionController: PromotionController? = controller as? PromotionController

        PromotionLog.sendShowLog(
            activity.applicationContext,
            promotionController?.currentPromotion,
            promotionController?.promotionIndex ?: 0
        )
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        // PromotionGlobal builds a PromotionController for Promotion contents; for any other
        // controller the cast throws and the generic ViewManager is used instead.
        return try {
            PromotionViewManager(controller as PromotionController, config)
        } catch (classCastException: ClassCastException) {
            classCastException.printStackTrace()
            ViewManager(controller, config)
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        // Same fallback as getViewManager: a failed cast yields a plain NMWebViewClient.
        return try {
            PromotionWebViewClient(controller as PromotionController)
        } catch (classCastException: ClassCastException) {
            classCastException.printStackTrace()
            NMWebViewClient(controller)
        }
    }

    class Main : Promotion(PromotionGlobal.LOCATION_MAIN)

    class Event : Promotion(PromotionGlobal.LOCATION_EVENT)

    class Etc : Promotion(PromotionGlobal.LOCATION_ETC)

    class Monitoring : Promotion(PromotionGlobal.LOCATION_MONITORING)
}
