package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Platform logs (a log group and detail id with a description) sent with the session's context to the GMC2 log URL.
 */
public class LogImpl {
    private static final String TAG = LogImpl.class.getName();
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(int logId, int detailId, Map<String, ?> desc) {
        SessionImpl session = SessionImpl.getInstance();
        // Before initialization ends, the log is queued with its arguments and comes back through
        // this method when the queue drains.
        if (session.getStatus().compare(SessionStatus.INITIALIZED) < 0) {
            // the settings (logUrl) are not here yet: the log waits for the session's initialization, dropped if it fails
            session.getQueue().add(() -> { if (session.getStatus() != SessionStatus.NONE) sendPlatformLog(logId, detailId, desc); });
            return;
        }
        String logUrl = session.getUrl("logUrl");
        if (TextUtils.isEmpty(logUrl)) {
            Log.v(TAG, "logUrl is null or empty");
            return;
        }
        JSONObject log = new JSONObject();
        try {
            log.put("logType", "platform");
            log.put("logId", logId);
            log.put("logDetailId", detailId);
            log.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            log.put("playerId", session.getPlayerID());
            log.put("countryCode", session.getCountryCode());
            log.put("timestamp", System.currentTimeMillis());
            // org.json's put with a null value leaves the key out, so a null desc sends no "desc"
            // field.
            log.put("desc", desc == null ? null : new JSONObject(desc));
        } catch (JSONException e) {
            // A failed put leaves the fields set before it, and the log is still sent.
            Log.w(TAG, e.toString());
        }
        // The reply is only logged; a failed send is not retried.
        new HttpAsyncTask(logUrl).execute(log, (result, response) -> Log.v(TAG, "sendPlatformLog " + result));
    }
}
