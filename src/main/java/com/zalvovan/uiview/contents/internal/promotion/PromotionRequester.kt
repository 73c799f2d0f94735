/*
 * Fetches a location's promotion list from the gateway and answers the listener with an outcome.
 * Network, server, JSON and empty-list outcomes come as result codes with a null list and config.
 * A success comes as RESULT_OK with the remaining promotions and their config. For the main
 * location it also stores the server's skip count in the promotion preference.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Asks the web-view gateway for a location's promotions: GET <gatewayUrl_webview>/promotion/list
 * ?gameCode&playerId&location&language → {"errorCode":0,"promotionList":[{pid,url,contentsType,useNotShowToday}],
 * "config":{strokeColor,useDim,skipCount}}. Promotions marked "not show today" are left out.
 */
object PromotionRequester {
    /**
     * Only RESULT_OK carries a list and a config; every other result passes null for both.
     */
    interface OnResponsePromotionListener {
        fun onResponse(result: WebViewResult, promotionList: MutableList<PromotionData>?, config: PromotionConfig?)
    }

    /**
     * fromDeepLink only goes into the non-OK results; RESULT_OK is passed as the shared constant.
     */
    fun requestPromotion(location: Int, fromDeepLink: Boolean, listener: OnResponsePromotionListener) {
        val factory = WebViewResult.Factory(PromotionGlobal.contentsCode)
        // A missing player ID is sent as an empty string. The language is the default locale's
        // string form, such as en_US.
        val params = hashMapOf(
            "gameCode" to Configuration.getGameCode(),
            "playerId" to (SessionImpl.getInstance().playerID ?: ""),
            "location" to location.toString(),
            "language" to Locale.getDefault().toString(),
        )
        // On a failed transport result the body is not read; the listener gets a network error.
        HttpAsyncTask(WebViewUtil.getGatewayUrl() + "/promotion/list", HttpAsyncTask.GET).execute(params) { result, response ->
            if (!result.isSuccess) {
                listener.onResponse(factory.create(WebViewResult.ERROR_CODE_NETWORK_ERROR, fromDeepLink = fromDeepLink), null, null)
                return@execute
            }
            try {
                val json = JSONObject(response)
                // A missing errorCode counts as -1, so only an explicit 0 is a success. The
                // server's errorMessage becomes the result's format text.
                if (json.optInt("errorCode", -1) != 0) {
                    listener.onResponse(factory.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE, fromDeepLink = fromDeepLink,
                        format = json.optString("errorMessage")), null, null)
                    return@execute
                }
                val context = ActivityManager.getInstance().applicationContext
                val preference = PromotionPreference.with(context)
                val array = json.optJSONArray("promotionList")
                // A missing promotionList gives an empty range, so array!! is not reached.
                // Promotions the preference marks as not shown today are dropped: three promotions
                // with one marked leave two.
                val list = (0 until (array?.length() ?: 0)).map { PromotionData.from(array!!.getJSONObject(it)) }
                    .filter { !preference.isNotShowToday(it.pid) }.toMutableList()
                val config = json.optJSONObject("config")
                // The skip count is written only for the main location and only when the config
                // has the key; otherwise the stored count is left alone.
                if (location == PromotionGlobal.LOCATION_MAIN && config?.has("skipCount") == true) {
                    WebViewPreference.with(context, PromotionGlobal.preferenceConfig).skipCount = config.optInt("skipCount")
                }
                // An empty list, whether the server sent none or all were hidden today, is
                // reported as a result code.
                if (list.isEmpty()) {
                    listener.onResponse(factory.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, fromDeepLink = fromDeepLink), null, null)
                } else {
                    listener.onResponse(WebViewResult.RESULT_OK, list, PromotionConfig.from(config))
                }
            } catch (e: JSONException) {
                // A body that isn't JSON, or a promotionList item that isn't an object, ends here
                // with the exception text.
                listener.onResponse(factory.create(WebViewResult.ERROR_CODE_JSON_PARSING_FAILED, fromDeepLink = fromDeepLink, format = e.toString()), null, null)
            }
        }
    }
}
