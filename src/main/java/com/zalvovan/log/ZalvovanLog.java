/*
 * Posts one latency record to the log URL that the session holds under "logUrl". The JSON body is
 * the caller's map plus the log type. Without that URL nothing is sent, and the outcome is only
 * logged verbosely.
 */
package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the platform's own logs (such as network latency) to the GMC2 log URL.
 */
public class ZalvovanLog {
    private static final String TAG = ZalvovanLog.class.getName();

    public static void sendLatency(int logType, Map<String, Object> params) {
        String logUrl = SessionImpl.getInstance().getUrl("logUrl");
        if (TextUtils.isEmpty(logUrl)) {
            Log.v(TAG, "logUrl is null or empty");
            return;
        }
        JSONObject log = new JSONObject(params);
        try {
            // A logType key already in params is replaced here.
            log.put("logType", logType);
        } catch (org.json.JSONException ignored) {
        }
        new HttpAsyncTask(logUrl).execute(log, (result, response) -> Log.v(TAG, "sendLatency " + result));
    }
}
