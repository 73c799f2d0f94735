/*
 * Defines the result object returned by WebView content operations, together with the scheme for
 * its numeric codes. makeResultCode builds an error code as a negative number that packs a kit
 * code, a content number and an error number, and zero or positive codes count as success. Callers
 * usually go through create, which keeps one Factory per content number in a shared SparseArray.
 * The Factory builds the message from an optional deep-link marker, a prefix and a template from
 * getErrorMessage filled with a single format argument. getErrorMessage first matches the full
 * content-specific codes, then falls back to a common table keyed on the code's last three digits.
 */
package com.zalvovan.uiview

import android.util.SparseArray

import com.zalvovan.uiview.contents.ChannelConnectGlobal
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.contents.SelfCertificationGlobal

class WebViewResult {
    /**
     * True for resultCode zero or above, so RESULT_OK and any positive code count as success,
     * while codes packed with the default kit code are negative and count as failure.
     */
    val isSuccess: Boolean
    val resultCode: Int
    val message: String
    val data: Any?

    /**
     * WebViewResult
     * @param resultCode
     * @param message
     * @param data
     */
    constructor(resultCode: Int, message: String, data: Any? = null) {
        isSuccess = resultCode >= 0
        this.resultCode = resultCode
        this.message = message
        this.data = data
    }

    /**
     * The data line is added only when data is present; for example, code -6503205 with message
     * "x" and no data gives "[-6503205] x".
     */
    override fun toString(): String {
        var s = "[$resultCode] $message"
        if (data != null) {
            s += "\n" + data.toString()
        }
        return s
    }

    /**
     * Builds results for one content number and adds its own prefix to every message, unless a
     * call supplies a non-empty prefix.
     */
    class Factory {
        val contentsCode: Int
        val prefix: String

        constructor(contentsCode: Int, prefix: String = "") {
            this.contentsCode = contentsCode
            this.prefix = prefix
        }

        /**
         * Create result
         * @param errorCode
         * @param kitCode
         * @param fromDeepLink
         * @param data
         * @param format
         * @param prefix prefix of errorMessage
         * @param errorMessage
         * @return result instance
         */
        fun create(
            errorCode: Int,
            kitCode: Int? = null,
            fromDeepLink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null,
        ) : WebViewResult {
            // errorCode may be a bare number or an already packed code, because makeResultCode
            // leaves a code below this content's base unchanged.
            val resultCode = makeResultCode(errorCode, contentsCode, kitCode)
            val msg = StringBuilder().apply {
                // The message order is deep-link marker, then prefix, then the filled template,
                // with no separator added between prefix and template.
                append(if (fromDeepLink) "Deeplink | " else "")
                if (prefix.isNotEmpty()) append(prefix)
                else append(this@Factory.prefix)
                // The template takes the single format string as its argument, and templates
                // without a placeholder ignore it. A supplied errorMessage replaces the lookup but
                // is still passed through String.format, so any percent sign in it is read as a
                // format specifier.
                append(String.format(errorMessage ?: getErrorMessage(resultCode), format))
            }.toString()
            return WebViewResult(resultCode, msg, data)
        }
    }

    companion object {
        const val RESULT_CODE_OK = 0
        /**
         * Shared success result with code 0 and an empty message, so isSuccess is true.
         */
        @JvmField val RESULT_OK = WebViewResult(RESULT_CODE_OK, "")

        // 0: Unknown
        const val ERROR_CODE_UNKNOWN = 0

        // 1-9: WebView
        const val ERROR_CODE_NOT_SIGN_IN = 1 // Need signIn
        const val ERROR_CODE_EMPTY_URL = 2 // URL is null or empty
        const val ERROR_CODE_NOT_CREATE_SESSION = 3 // Not create session yet
        const val ERROR_CODE_JSON_PARSING_FAILED = 4 // Json parsing failed

        // Not show today
        const val ERROR_CODE_IS_NOT_SHOW_TODAY = 5

        /**
         * Skipped creating the view
         */
        const val ERROR_CODE_SKIP = 6
        /**
         * Codes 1 through 16 are bare error numbers; they become result codes only after
         * makeResultCode packs them with a content and kit code, and getErrorMessage finds them
         * again from the last three digits.
         */
        const val ERROR_CODE_INVALID_LOCATION = 7
        const val ERROR_CODE_ALREADY_SHOWING = 8
        const val ERROR_CODE_ALREADY_CALLED_SHOW = 9

        // 10-12: Deeplink
        const val ERROR_CODE_ACTIVITY_IS_FINISHING = 10
        const val ERROR_CODE_EMPTY_DEEPLINK_PATH = 11
        const val ERROR_CODE_UNDEFINED_DEEPLINK_PATH = 12

        // 13-16: Commons
        const val ERROR_CODE_NETWORK_ERROR = 13
        const val ERROR_CODE_FAILED_RESPONSE = 14
        const val ERROR_CODE_EMPTY_PID = 15
        const val ERROR_CODE_EMPTY_GAME_CODE = 16

        /**
         * The default kit number used by makeResultCode whenever kitCode is null; it fills the
         * digits from 100000 up, so 65 contributes 6500000.
         */
        private const val KIT_CODE = 65

        // ------------------- Contents Codes -----------------------
        @JvmField val RESULT_CODE_NOTICE_EMPTY = makeResultCode(101, NoticeGlobal.contentsCode)
        @JvmField val RESULT_CODE_FORUM_CAFE_NOT_EXIST =
            makeResultCode(101, ForumGlobal.contentsCode)
        @JvmField val RESULT_CODE_FORUM_INVALID_FORUM_TYPE =
            makeResultCode(103, ForumGlobal.contentsCode)
        @JvmField val RESULT_CODE_FORUM_EMPTY_GUILD_ID =
            makeResultCode(104, ForumGlobal.contentsCode)
        @JvmField val RESULT_CODE_FORUM_INTRO_DISABLE =
            makeResultCode(106, ForumGlobal.contentsCode)
        @JvmField val RESULT_CODE_FORUM_NOTICE_EMPTY =
            makeResultCode(107, ForumGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED =
            makeResultCode(101, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED =
            makeResultCode(102, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY =
            makeResultCode(103, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD =
            makeResultCode(104, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST =
            makeResultCode(105, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED =
            makeResultCode(106, ChannelConnectGlobal.contentsCode)
        @JvmField val RESULT_CODE_SELF_CERTIFICATION_CANCELED =
            makeResultCode(101, SelfCertificationGlobal.contentsCode)
        @JvmField val RESULT_CODE_SELF_CERTIFICATION_FAILED =
            makeResultCode(102, SelfCertificationGlobal.contentsCode)
        @JvmField val RESULT_CODE_PROMOTION_EMPTY_PROMOTION =
            makeResultCode(101, PromotionGlobal.contentsCode)
        // ---------------------------------------------------------

        private val factories = SparseArray<Factory>()

        /**
         * Create result through the factory of the contents
         * @param errorCode
         * @param contentsNum
         * @param kitCode (optional, default is KIT_CODE)
         * @param fromDeepLink
         * @param data
         * @param format
         * @return result instance
         */
        @JvmStatic
        fun create(
            errorCode: Int,
            contentsNum: Int,
            kitCode: Int? = null,
            fromDeepLink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null,
        ) : WebViewResult {
            // Looks up the factory cached for this content number and creates one with an empty
            // prefix on first use; entries are never removed, so any prefix here comes only from
            // the call's prefix argument.
            var factory = factories.get(contentsNum)
            if (factory == null) {
                factories.append(contentsNum, Factory(contentsNum))
                // get right after append returns the instance just stored, so the non-null
                // assertion holds.
                factory = factories.get(contentsNum)!!
            }
            return factory.create(errorCode, kitCode, fromDeepLink, data, format, prefix, errorMessage)
        }

        /**
         * Make WebViewResult code
         * base = -1 * (kitCode * 100000 + contentsNum * 1000)
         * result = base - errorCode (an errorCode already below base is returned as is)
         * ex> errorCode:205, contentsNum:3, kitCode:65 : -6503205
         *
         * @param errorCode Error code
         * @param contentsNum Contents code
         * @param kitCode (optional, default is KIT_CODE)
         * @return result code
         */
        @JvmStatic
        fun makeResultCode(errorCode: Int, contentsNum: Int, kitCode: Int? = null): Int {
            // Worked case with the default kit: contentsNum 3 gives base -(6500000 + 3000) =
            // -6503000, and errorCode 13 then gives -6503013.
            val base = -1 * ((kitCode ?: KIT_CODE) * 100000 + contentsNum * 1000)
            // A value already below base is treated as a finished code and returned unchanged, so
            // packing -6503013 again leaves it as it is; errorCode 0 yields base itself.
            return if (errorCode < base) {
                errorCode
            } else {
                base - errorCode
            }
        }

        /**
         * Get error message
         * @param resultCode
         * @return message
         */
        @JvmStatic
        fun getErrorMessage(resultCode: Int): String {
            // Positive codes get an empty message; zero is not caught here and goes on to the
            // common table, where its last digit 0 selects the unknown-error text.
            if (resultCode > 0) {
                return ""
            }

            // The full content-specific codes are checked before the common table because their
            // low digits (101 to 107) would otherwise fall to the generic fallback; the templates
            // containing %s expect the caller's format argument.
            if (resultCode == RESULT_CODE_NOTICE_EMPTY) {
                return "Notice count is 0"
            }
            if (resultCode == RESULT_CODE_FORUM_CAFE_NOT_EXIST) {
                return "Cafe not exist :\n%s"
            }
            if (resultCode == RESULT_CODE_FORUM_INVALID_FORUM_TYPE) {
                return "Invalid forum type (%s)"
            }
            if (resultCode == RESULT_CODE_FORUM_EMPTY_GUILD_ID) {
                return "guildId is null or empty"
            }
            if (resultCode == RESULT_CODE_FORUM_INTRO_DISABLE) {
                return "forumIntroEnable is disabled"
            }
            if (resultCode == RESULT_CODE_FORUM_NOTICE_EMPTY) {
                return "Forum notice count is 0"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED) {
                return "Default popup disabled"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED) {
                return "Max impressions exceeded (%s)"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY) {
                return "Already shown today"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD) {
                return "Already got all reward"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST) {
                return "Not guest"
            }
            if (resultCode == RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED) {
                return "Guest popup disabled"
            }
            if (resultCode == RESULT_CODE_SELF_CERTIFICATION_CANCELED) {
                return "Canceled self certification"
            }
            if (resultCode == RESULT_CODE_SELF_CERTIFICATION_FAILED) {
                return "Failed self certification"
            }
            if (resultCode == RESULT_CODE_PROMOTION_EMPTY_PROMOTION) {
                return "promotionList is null or empty"
            }

            // Check commons
            fun shrink(value: Int): Int {
                // Keeps the last three characters of the decimal text, so -6503013 becomes "013"
                // and then 13; text of three characters or fewer, such as "-5", is parsed whole
                // and keeps its sign.
                val valueString = value.toString()
                val shrinkValue = if (valueString.length > 3) {
                    valueString.substring(valueString.length - 3)
                } else {
                    valueString
                }
                // A parse failure maps to 0 and so to the unknown-error message.
                return try {
                    shrinkValue.toInt()
                } catch (e: NumberFormatException) {
                    0
                }
            }
            // Any code whose last three digits fall outside 0 to 16, including an unlisted content
            // code such as one ending in 205 or a short negative like -5, gets the generic
            // fallback text.
            return when (shrink(resultCode)) {
                ERROR_CODE_UNKNOWN -> "Unknown error occurred"
                ERROR_CODE_NOT_SIGN_IN -> "Not authorized. Please call Session.getInstance().signIn()"
                ERROR_CODE_EMPTY_URL -> "Url is null or empty"
                ERROR_CODE_NOT_CREATE_SESSION -> "Can't find activity. Please call Session.createSession"
                ERROR_CODE_JSON_PARSING_FAILED -> "Json parsing failed, : \n%s"
                ERROR_CODE_IS_NOT_SHOW_TODAY -> "Not show today"
                ERROR_CODE_SKIP -> "Skipped WebView. (%s)"
                ERROR_CODE_INVALID_LOCATION -> "Invalid location. (%s)"
                ERROR_CODE_ALREADY_SHOWING -> "WebView already showing"
                ERROR_CODE_ALREADY_CALLED_SHOW -> "Already called show(). Waiting for createSession..."
                ERROR_CODE_ACTIVITY_IS_FINISHING -> "Activity is finishing"
                ERROR_CODE_EMPTY_DEEPLINK_PATH -> "Deeplink path is null or empty"
                ERROR_CODE_UNDEFINED_DEEPLINK_PATH -> "Undefined deeplink path"
                ERROR_CODE_NETWORK_ERROR -> "Occurred network error"
                ERROR_CODE_FAILED_RESPONSE -> "Received failed response : %s"
                ERROR_CODE_EMPTY_PID -> "pid is null or empty"
                ERROR_CODE_EMPTY_GAME_CODE -> "gameCode is null or empty"
                else -> "Unknown message"
            }
        }
    }
}
