/*
 * Stores per-promotion JSON records in a WebViewPreference built from
 * PromotionGlobal.preferenceConfig, each under a key made of a constant prefix, an underscore and
 * the promotion id. Readers parse the stored string and fall back to an empty JSONObject when the
 * entry is absent or unparseable, so callers never see JSONException. Writers store the record's
 * toString form and replace any previous value. The two older key families can only be read and
 * removed, so a caller that wants their contents must read them through getOldHistory1/2 before
 * calling removeOldHistory.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context

import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference

import org.json.JSONException
import org.json.JSONObject

/**
 * Preference 파일 관리를 위한 클래스
 */
class PromotionPreference private constructor(context: Context) {
    companion object {
        private val TAG = PromotionPreference::class.java.name

        private const val KEY_OPEN_HISTORY1 = "Promotion_open_history" // deprecated
        const val KEY_OPEN_HISTORY2 = "Promotion_open_history2"        // deprecated
        private const val KEY_OPEN_HISTORY3 = "Promotion_open_history3"
        private const val KEY_END_DATE = "Promotion_end_date"

        /**
         * PromotionPreference create
         *
         * @param - Context context
         * @return - PromotionPreference
         */
        @JvmStatic
        fun with(context: Context): PromotionPreference {
            // Each call constructs a new PromotionPreference; nothing is cached at this level.
            return PromotionPreference(context)
        }
    }

    private val context: Context = context
    val preference: WebViewPreference = WebViewPreference.with(context, PromotionGlobal.preferenceConfig)

    /**
     * 프로모션을 오늘 하루 안보이게 설정했는지 확인
     *
     * @param key
     */
    fun isNotShowToday(key: String): Boolean {
        return this.preference.isNotShowToday(key)
    }

    fun getHistory(pid: String): JSONObject {
        return try {
            // For pid "p1" the key is "Promotion_open_history3_p1". The "" default cannot be
            // parsed as JSON, so a missing entry also lands in the catch and yields an empty
            // object.
            JSONObject(preference.get("${KEY_OPEN_HISTORY3}_${pid}", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun setHistory(pid: String, history: JSONObject) {
        // The whole record for this pid is overwritten, so callers that want to keep existing
        // fields must read, modify and write back the object from getHistory.
        preference.put("${KEY_OPEN_HISTORY3}_${pid}", history.toString())
    }

    fun getEndDate(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("${KEY_END_DATE}_${pid}", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun setEndDate(pid: String, endDate: JSONObject) {
        preference.put("${KEY_END_DATE}_${pid}", endDate.toString())
    }

    fun getOldHistory1(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("${KEY_OPEN_HISTORY1}_${pid}", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory2(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("${KEY_OPEN_HISTORY2}_${pid}", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    /**
     * After this call, getOldHistory1 and getOldHistory2 return empty objects for the same pid.
     */
    fun removeOldHistory(pid: String) {
        preference.remove("${KEY_OPEN_HISTORY1}_${pid}")
        preference.remove("${KEY_OPEN_HISTORY2}_${pid}")
    }
}
