/*
 * Sends HTTP requests through the shared ZalvovanRequestQueue and reports each outcome to caller
 * callbacks as a Result plus a body turned into T by the converter. The public execute overloads
 * choose a default Content-Type, then the parameter form of execute turns parameters into a GET
 * query string or a form-encoded body. The private execute maps the method name to a Volley
 * constant and builds the retry policy, and executeRequest builds, logs and enqueues the request.
 * executeBitmap is a separate image path with fixed retry and caching settings. Timeout, retries,
 * headers and content type are read when a request is built, and one start time is kept per
 * instance.
 */
package com.zalvovan.network

import android.net.Uri
import android.text.TextUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RetryPolicy
import com.android.volley.TimeoutError
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * URL 호출 및 응답 데이터 처리를 위한 도우미 클래스
 *
 * @param T 응답 데이터의 타입
 * @property url HTTP 호출 주소
 * @property method HTTP 메소드
 * @property converter 응답 데이터를 T 타입으로 변환하는 변환기
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class NetworkHelper<T>(private val url: String,
                       private val method: String,
                       private val converter: (ByteArray) -> T
) {
    /**
     * Passed unchanged with every request to ZalvovanRequestQueue.add; null unless the caller sets
     * it.
     */
    var requestQueueTag: String? = null

    // 연결 제한 시간 (sec)
    private var timeOutSec = 15

    // 연결 재시도 횟수
    private var retryCount = 1

    /**
     * 재시도 시, 재시도 대기 시간 = 직전의 대기 시간 * retryMultiplier
     */
    private var retryMultiplier = 0f

    // 연결 시작 시간
    private var startTime: Long = 0

    /**
     * When true, the HttpStart/HttpEndSuccess/HttpEndFail log calls are skipped, but the verbose
     * latency line is still written.
     */
    private var ignoreLog = false

    // 연결 소요 시간
    private var latency: Long = 0

    // HTTP 요청의 헤더
    private val headers: MutableMap<String, String> = mutableMapOf()

    // HTTP 요청의 "Content-Type" 헤더 값
    private var contentType = ""


    /**
     * 연결 제한 시간을 설정
     *
     * @param timeoutSecond 연결 제한 시간 (second)
     */
    fun setTimeoutSecond(timeoutSecond: Int) {
        // Kept in seconds and multiplied by 1000 when a retry policy is built, so 15 becomes 15000
        // ms; only requests started after the call use the new value.
        this.timeOutSec = timeoutSecond
    }

    /**
     * 연결 재시도 횟수를 설정
     *
     * @param retryCount 재시도 횟수
     */
    fun setRetryCount(retryCount: Int) {
        // Used only by the general execute path; executeBitmap always uses
        // IMAGE_MAX_RETRIES_DEFAULT instead.
        this.retryCount = retryCount
    }

    /**
     * 재시도 시, 재시도 대기 시간 = 직전의 대기 시간 * retryMultiplier
     *
     * @param retryMultiplier 재시도 호출 시, 재시도 대기 시간의 증가 배수
     */
    fun setRetryMultiplier(retryMultiplier: Float) {
        // Like retryCount, ignored by executeBitmap, which uses IMAGE_MAX_MULT_DEFAULT.
        this.retryMultiplier = retryMultiplier
    }

    /**
     * HTTP 요청 헤더를 추가
     *
     * @param name 헤더의 키
     * @param value 헤더의 값
     */
    fun addHeader(name: String, value: String) {
        if(name.isEmpty()) {
            Log.w(tag, "Header key is null.")
            return
        }
        // A value holding any control character, DEL or non-ASCII character is dropped without a
        // log; a tab (0x09) or an accented letter therefore discards the whole header.
        for(ch in value)
            if(ch.code <= 0x1F || ch.code >= 0x7F)
                return
        // Matched ignoring case, so "content-type" also sets the body content type used by
        // executeRequest, and the header stays in the map as well.
        if(name.equals("Content-Type", true))
            contentType = value
        // The map is case-sensitive: a repeated identical name replaces the old value, but
        // "Accept" and "accept" are both kept.
        headers[name] = value
    }

    /**
     * HTTP 요청 헤더를 추가
     *
     * @param headers 추가하려는 헤더들
     */
    fun addHeaders(headers: Map<String, String>) {
        // Each entry passes the same checks, and a rejected entry does not stop the rest.
        headers.forEach {
            this.addHeader(it.key, it.value)
        }
    }

    /**
     * 이미지를 요청하고 결과 비트맵을 리스너로 전달
     *
     * @param listener
     */
    fun executeBitmap(listener: (result: Result, item: T?) -> Unit) {
        if(url.isEmpty()) {
            listener(Result(65538, "url is null or empty"), null)
            return
        }
        // The decoded image is cast to T without a runtime check, because T is erased, so T must
        // match the type the image request delivers.
        val request = ZalvovanImageRequest(url,
            this.headers,
            {
                // Logs the literal text "bitmap" as the response instead of the image data.
                httpEndSuccess("bitmap")
                listener(Result(0, "Success"), it as T)
            },
            {
                it?.let {
                    val errorMsg = StringBuilder().apply {
                        append(it.javaClass.simpleName)
                        if (!TextUtils.isEmpty(it.message))
                            append(" [Error Message] ${it.message}")
                    }

                    // The error body, if present and non-empty, is appended to the message as
                    // UTF-8 text; the status code falls back to 0 when no response arrived.
                    val networkResponse = it.networkResponse
                    val statusCode = networkResponse?.run {
                        if (it.networkResponse.data != null && !it.networkResponse.data.isEmpty())
                            errorMsg.append(" [Response Data] ${String(it.networkResponse.data, Charsets.UTF_8)}")
                        this.statusCode
                    } ?: 0

                    httpEndFail(errorMsg.toString())
                    // Only two outcomes here: TimeoutError gives 65540 and every other error gives
                    // 65539, unlike executeRequest, which also uses 65538.
                    listener(
                        if (it is TimeoutError)
                            Result(65540, errorMsg.toString(), statusCode)
                        else
                            Result(65539, errorMsg.toString(), statusCode),
                        null
                    )
                } ?: run {
                    httpEndFail(null)
                    listener(Result(65539, "Unknown Error"), null)
                }
            })
        // Timeout follows timeOutSec, but retries and multiplier are fixed at 2 and 2.0f for
        // images.
        request.setRetryPolicy(
            ZalvovanRetryPolicy(
                (timeOutSec * 1000),
                NetworkHelper.IMAGE_MAX_RETRIES_DEFAULT,
                NetworkHelper.IMAGE_MAX_MULT_DEFAULT))

        request.setShouldCache(NetworkHelper.IMAGE_SHOULD_CACHE_DEFAULT)
        httpStart(null)
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }

    /**
     * Success hands the response text, re-encoded as UTF-8, to the converter and passes the
     * response headers. Failure passes the converted error body, or an empty array, with null
     * headers, so the listener gets a converted item in every case.
     */
    private fun executeRequest(url: String, requestMethod: Int, priority: Request.Priority, shouldCache: Boolean,
                               retryPolicy: RetryPolicy, content: ByteArray, listener: (result: Result, item: T?, headers: Map<String, String>?) -> Unit) {
        val request = ZalvovanRequest<ResponseData>(requestMethod, url, priority, headers,
            {
                httpEndSuccess(it.response)
                listener(Result(0, "Success"), converter(it.response.toByteArray(Charsets.UTF_8)), it.headers)
            },
            {
                it?.let {
                    val errorMsg = StringBuilder().apply {
                        append(it.javaClass.simpleName)
                        if (!TextUtils.isEmpty(it.message))
                            append(" [Error Message] ${it.message}")
                    }

                    // Assigned in both branches: null when there is no response, no data or empty
                    // data, otherwise the UTF-8 error body.
                    var outErrorStr: String?
                    val networkResponse = it.networkResponse
                    val statusCode = networkResponse?.run {
                        outErrorStr = networkResponse.data?.let { data ->
                            if (data.isNotEmpty()) String(data, Charsets.UTF_8).apply {
                                errorMsg.append(" Response $this")
                            } else null
                        }
                        this.statusCode
                    } ?: run {
                        outErrorStr = null
                        0
                    }
                    httpEndFail(errorMsg.toString())

                    // 에러 구분
                    val result = when (it) {
                        // Network Timeout Error
                        is TimeoutError -> Result(65540, errorMsg.toString(), statusCode)

                        // Network Error
                        is NoConnectionError, is NetworkError -> Result(65539, errorMsg.toString(), statusCode)

                        else -> Result(65538, errorMsg.toString(), statusCode)
                    }

                    // With CONVERTER_JSON_OBJECT, an HTML error page fails to parse and the
                    // listener receives an empty JSONObject.
                    outErrorStr?.run {
                        listener(result, converter(this.toByteArray(Charsets.UTF_8)), null)
                    } ?: run {
                        listener(result, converter(byteArrayOf()), null)
                    }

                } ?: run {
                    httpEndFail(null)
                    listener(Result(65539, "Unknown Error"), converter(byteArrayOf()), null)
                }
            })
        request.setShouldCache(shouldCache)
        request.setShouldRetryServerErrors(true)
        request.setRetryPolicy(retryPolicy)
        // contentType is read here, after the public execute overload has filled in a default if
        // none was set.
        request.setBodyContentType(contentType, ENCODING)
        request.setBody(content)
        httpStart(content)
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }

    private fun execute(url: String, method: String, content: ByteArray, listener: ((result: Result, item: T?) -> Unit)? = null, listenerWithHeader: ((result: Result, item: T?, headers: Map<String, String>?) -> Unit)? = null, priority: Request.Priority = Request.Priority.IMMEDIATE, shouldCache: Boolean = false) {
        if (url.isEmpty()) {
            val result = Result(65538, "url is null or empty")
            val item = converter(byteArrayOf())
            listener?.invoke(result, item)
            listenerWithHeader?.invoke(result, item, null)
            return
        }

        // An unknown method name yields -1, which takeIf turns into null so the error branch runs.
        convertRequestMethod(method)
            .takeIf { it >= 0 }
            ?.apply {
                // With the defaults this is 15000 ms, one retry and multiplier 0f.
                val policy = ZalvovanRetryPolicy(
                    (timeOutSec * 1000),
                    retryCount,
                    retryMultiplier
                )
                // 응답을 두 종류의 리스너에 모두 전달
                val responseListener: (Result, T?, Map<String, String>?) -> Unit = { result, item, headers ->
                    listener?.invoke(result, item)
                    listenerWithHeader?.invoke(result, item, headers)
                }
                // Inside apply, this is the Volley method constant returned by
                // convertRequestMethod.
                executeRequest(url, this, priority, shouldCache, policy, content, responseListener)
            } ?: run {
            val errStr = "wrong method :  $method"
            Log.e(tag, errStr)
            val result = Result(65538, errStr)
            val item = converter(byteArrayOf())
            listener?.invoke(result, item)
            listenerWithHeader?.invoke(result, item, null)
        }
    }

    fun execute(jsonObject: JSONObject, listener: (result: Result, item: T?) -> Unit) {
        // The default sticks to the instance: after execute(jsonObject), a later
        // execute(ByteArray) still sends "application/json".
        if(contentType.isEmpty())
            contentType = "application/json"
        execute(url, method, jsonObject.toString().toByteArray(Charsets.UTF_8), listener)
    }

    fun execute(contents: ByteArray, listener: (result: Result, item: T?) -> Unit) {
        if(contentType.isEmpty())
            contentType = "application/octet-stream"
        // Byte bodies are queued at NORMAL priority, while every other path uses the IMMEDIATE
        // default.
        execute(url, method, contents, listener, priority = Request.Priority.NORMAL)
    }

    fun execute(params: Map<String, String?>, listenerWithHeaders: (result: Result, item: T?, headers: Map<String, String>?) -> Unit) {
        execute(params, null, listenerWithHeaders)
    }

    fun execute(params: Map<String, String?>, listener: (result: Result, item: T?) -> Unit) {
        execute(params, listener, null)
    }

    fun execute(listener: (result: Result, item: T?) -> Unit) {
        execute(mapOf(), listener)
    }

    fun execute(listener: (result: Result, item: T?, headers: Map<String, String>?) -> Unit) {
        execute(mapOf(), listener)
    }

    private fun execute(parameters: Map<String, String?>, listener: ((result: Result, item: T?) -> Unit)? = null, listenerWithHeader: ((result: Result, item: T?, headers: Map<String, String>?) -> Unit)? = null) {
        if(contentType.isEmpty())
            contentType = "application/x-www-form-urlencoded"
        // The comparison is case-sensitive, so "get" takes the body branch and then fails in
        // convertRequestMethod with "wrong method".
        if(method == GET)
            execute(
                makeGetUrl(url, parameters),
                method,
                byteArrayOf(),
                listener,
                listenerWithHeader
            )
        else
            execute(url, method, encodeParameters(parameters), listener, listenerWithHeader)
    }

    private fun httpStart(params: ByteArray?) {
        startTime = System.nanoTime()
        if(!ignoreLog) {
            Log.HttpStart(hashCode(), method, url, headers, params?.toString(Charsets.UTF_8))
        }
    }

    private fun httpEndSuccess(responseData: String?) {
        // Divides nanoseconds by 1000000, so 250000000 ns logs as 250ms; the failure path computes
        // no latency.
        latency = (System.nanoTime() - startTime) / 1000000
        Log.v(tag, "$url : ${latency}ms")
        if(!ignoreLog) {
            Log.HttpEndSuccess(hashCode(), method, url, responseData)
        }
    }

    private fun httpEndFail(errorMsg: String?) {
        if(!ignoreLog) {
            Log.HttpEndFail(hashCode(), method, url, errorMsg)
        }
    }

    /**
     * Case-sensitive match on the companion constants; any other string gives -1.
     */
    private fun convertRequestMethod(method: String) =
        when(method) {
            GET -> Request.Method.GET
            POST -> Request.Method.POST
            PUT -> Request.Method.PUT
            DELETE -> Request.Method.DELETE
            HEAD -> Request.Method.HEAD
            OPTIONS -> Request.Method.OPTIONS
            TRACE -> Request.Method.TRACE
            PATCH -> Request.Method.PATCH
            else -> -1
        }

    /**
     * Constructs a GET url with the given extras appended as query parameters.
     *
     * @param url The URL to be GET processed.
     * @param extras The new attributes of the URL.
     * @return The URL built with the extras.
     */
    private fun makeGetUrl(url: String, extras: Map<String, String?>): String {
        // Keeps any query already in the URL and appends encoded pairs, so path/a?x=1 with {y: "b
        // c"} becomes path/a?x=1&y=b%20c; a null value becomes an empty value.
        val uriBuilder: Uri.Builder = Uri.parse(url).buildUpon()
        extras.entries.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value ?: "")
        }
        return uriBuilder.toString()
    }

    /**
     * Encodes the parameters as a URL-encoded query string, skipping empty keys.
     */
    private fun encodeParameters(params: Map<String, String?>): ByteArray {
        if (params.isEmpty())
            return byteArrayOf()
        val uriBuilder: Uri.Builder = Uri.Builder()
        params.entries.forEach {
            val key = it.key
            val value = it.value
            // Entries with an empty key are skipped; a null value is sent empty, as HttpAsyncTask does.
            if(key.isEmpty())
                return@forEach
            uriBuilder.appendQueryParameter(key, value ?: "")
        }
        // {a: "1", b: null} encodes to "a=1&b="; when every key is empty nothing is appended,
        // encodedQuery is null and an empty body is sent.
        return uriBuilder.build().encodedQuery?.toByteArray(Charsets.UTF_8) ?: run { byteArrayOf() }
    }

    companion object {
        private const val tag = "NetworkHelper"
        private const val ENCODING: String = "UTF-8"
        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
        const val HEAD = "HEAD"
        const val OPTIONS = "OPTIONS"
        const val TRACE = "TRACE"
        const val PATCH = "PATCH"

        /**
         * Any body that is not a valid JSON object, including the empty array used on errors,
         * becomes an empty JSONObject instead of throwing.
         */
        @JvmStatic
        val CONVERTER_JSON_OBJECT: (ByteArray) -> JSONObject = {
            try {
                JSONObject(String(it))
            } catch (e: JSONException) {
                JSONObject()
            }
        }
        @JvmStatic
        val CONVERTER_STRING: (ByteArray) -> String = { String(it) }
        /**
         * Returns the bytes as received, with no copy or conversion.
         */
        @JvmStatic
        val CONVERTER_BYTE_ARRAY: (ByteArray) -> ByteArray = { it }

        /**
         * 기본 이미지 다운로드시, 연결 재시도 횟수
         */
        const val IMAGE_MAX_RETRIES_DEFAULT = 2

        /**
         * 기본 이미지 다운로드시, 재시도 대기 시간의 증가 배수
         */
        const val IMAGE_MAX_MULT_DEFAULT = 2.0f

        /**
         * 기본 이미지 다운로드시, 이미지 캐시 사용 여부
         */
        const val IMAGE_SHOULD_CACHE_DEFAULT = true
    }
}
