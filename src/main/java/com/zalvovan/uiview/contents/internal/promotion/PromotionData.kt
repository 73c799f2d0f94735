package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONObject

/** One promotion of the server's list; contentsType 0 is shown invisibly. */
class PromotionData(val pid: String, val url: String?, val contentsType: Int, val useNotShowToday: Boolean) {
    companion object {
        /**
         * optString gives "" for a missing key, so a missing or empty url becomes null; a missing
         * contentsType counts as 1, a missing useNotShowToday as false.
         */
        fun from(json: JSONObject) = PromotionData(json.optString("pid"), json.optString("url").ifEmpty { null },
            json.optInt("contentsType", 1), json.optBoolean("useNotShowToday"))
    }

    override fun toString() = "PromotionData(pid=$pid, url=$url, contentsType=$contentsType, useNotShowToday=$useNotShowToday)"
}

/** The server's look settings for a promotion list; null leaves the setting alone. */
class PromotionConfig(val strokeColor: String?, val useDim: Boolean?) {
    companion object {
        fun from(json: JSONObject?) = json?.let {
            // The has check keeps an absent useDim null, so the current look stays instead of
            // being forced off.
            PromotionConfig(it.optString("strokeColor").ifEmpty { null }, if (it.has("useDim")) it.optBoolean("useDim") else null)
        }
    }
}
