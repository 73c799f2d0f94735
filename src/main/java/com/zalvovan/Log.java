/*
 * Wraps android.util.Log behind one switch, useLog, and formats fixed trace lines for API calls
 * and HTTP requests. Every helper, the trace methods included, goes through v, d, i, w or e, so
 * turning useLog off silences all of them.
 */
package com.zalvovan;

import java.util.Map;

/**
 * The SDK's logger: forwards to android.util.Log when logging is on, and writes the API and HTTP trace lines.
 */
public class Log {
    private static final String API_TAG = "ZalvovanAPI";
    private static final String HTTP_TAG = "ZalvovanHTTP";

    /**
     * Public, mutable and unlocked; it is read on each call, so setting it false stops output from
     * the next call on.
     */
    public static boolean useLog = true;

    /**
     * String.valueOf turns a null message into the text "null" before it reaches android.util.Log.
     */
    public static void v(String tag, String msg) { if (useLog) android.util.Log.v(tag, String.valueOf(msg)); }
    public static void d(String tag, String msg) { if (useLog) android.util.Log.d(tag, String.valueOf(msg)); }
    public static void i(String tag, String msg) { if (useLog) android.util.Log.i(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg) { if (useLog) android.util.Log.w(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg) { if (useLog) android.util.Log.e(tag, String.valueOf(msg)); }

    public static void APICalled(String api, String parameters) {
        i(API_TAG, "[Called] " + api + (parameters != null ? " " + parameters : ""));
    }

    public static void APIReturn(String api, String value) {
        i(API_TAG, "[Return] " + api + " " + value);
    }

    public static void APICallback(String api, String value) {
        i(API_TAG, "[Callback] " + api + " " + value);
    }

    /**
     * Headers print through Map.toString, and the body part is left out when body is null; the id
     * ties this line to its later success or fail line.
     */
    public static void HttpStart(int id, String method, String url, Map<String, String> headers, String body) {
        i(HTTP_TAG, "[" + id + "] start " + method + " " + url + " headers=" + headers + (body != null ? " body=" + body : ""));
    }

    public static void HttpEndSuccess(int id, String method, String url, String response) {
        i(HTTP_TAG, "[" + id + "] success " + method + " " + url + " response=" + response);
    }

    /**
     * A failed request logs at warning level, unlike the other trace lines.
     */
    public static void HttpEndFail(int id, String method, String url, String error) {
        w(HTTP_TAG, "[" + id + "] fail " + method + " " + url + " error=" + error);
    }
}
