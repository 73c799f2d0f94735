/*
 * Defines the callback contract for terms screens, along with the result codes and code-message
 * pairs reported through it. Pairs whose code is above -5100000 are passed on unchanged. The
 * -51000xx error pairs are combined with an API code through from, so the final code also tells
 * which API failed.
 */
package com.zalvovan.uiview

interface TermsListener {

    fun onOpened()

    fun onClosed(resultCode: Int, resultMessage: String?, agreementMap: Map<String, Boolean>?)

    fun onFailed(resultCode: Int, resultMessage: String?, resultData: Any?)

    /**
     * TermsListener 결과 코드
     */
    companion object {
        // API codes are multiples of -1000, so adding one to a -51000xx error keeps its last three
        // digits, e.g. -5100101 + -5000 = -5105101.
        const val API_CODE_MULTIPLE_TERMS = -1000      // 약관 리스트 출력
        const val API_CODE_SINGLE_TERMS = -2000        // 단일 약관 출력
        const val API_CODE_GET_SINGLE_TERMS_STATUS = -5000     // 단일 약관 조회

        const val RESULT_SUCCESS = 0               // 성공
        const val RESULT_ALREADY_AGREED = 1        // 필수 약관 모두 동의하여 실행되지 않음
        const val RESULT_OPTIONAL_CANCELED = 2
        const val RESULT_TERMS_EMPTY = 3           // 표시할 약관이 없음
        const val RESULT_CANCELED = -1             // 취소
        const val RESULT_ALREADY_SHOWING = -8      // 이미 약관 화면이 표시되고 있음
        const val RESULT_API_ALREADY_CALLED = -9   // API 최초 호출(initialize)이 아직 완료되지 않음

        // Each pair is the code plus the fixed message handed to the listener for it.
        val RESULT_CLOSED_SUCCESS = RESULT_SUCCESS to "Success"
        val RESULT_CLOSED_ALREADY_AGREED = RESULT_ALREADY_AGREED to "Already agreed"
        val RESULT_CLOSED_CANCELED_OPTIONAL = RESULT_OPTIONAL_CANCELED to "Canceled"
        val RESULT_CLOSED_TERMS_EMPTY = RESULT_TERMS_EMPTY to "terms is empty"
        val RESULT_FAILED_CANCELED = RESULT_CANCELED to "TermsOfService canceled"
        val RESULT_FAILED_ALREADY_SHOWING = RESULT_ALREADY_SHOWING to "TermsOfService is already showing"
        val RESULT_FAILED_API_ALREADY_CALLED = RESULT_API_ALREADY_CALLED to "API already called. Wait for initialize"

        // Codes at or below -5100000 are offset by the API code in from, while codes above it pass
        // through unchanged.
        val RESULT_FAILED_UNKNOWN_ERROR = -5100000 to "Unknown error"
        val RESULT_FAILED_EMPTY_URL = -5100002 to "URL is empty or null"
        val RESULT_FAILED_NOT_CRATE_SESSION = -5100003 to "Activity is null. Please call Session.createSession"
        val RESULT_FAILED_ACTIVITY_FINISHING = -5100010 to "Activity is finishing"
        val RESULT_FAILED_NETWORK_ERROR = -5100013 to "network error"
        val RESULT_FAILED_SERVER_FAILED = -5100014 to "server failed"
        val RESULT_FAILED_GMC2_FAILED = -5100017 to "Fail to get GMC2"
        val RESULT_FAILED_TERMS_CODE_EMPTY = -5100101 to "TermsCode is null or empty"

        /**
         * API 호출 값과 조합
         */
        fun Pair<Int, String>.from(apiCode: Int): Pair<Int, String> {
            // For example, (-5100002).from(-2000) gives -5102002, and 0 or -1 to -9 come back as
            // they are. -5100000 is not above the threshold, so with API -1000 it becomes
            // -5101000.
            if (first > -5100000) {
                return this
            }

            return (first + apiCode) to second
        }
    }
}
