/*
 * Forwards tagged messages to com.zalvovan.Log and builds game log records. sendGameLog fills a
 * JSON record from its arguments, the configuration and the current session. It then sends the
 * record asynchronously to the session's logUrl plus /game and logs only the outcome.
 */
package net.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The old API's logger (com.zalvovan.Log) and the game's own logs, sent with the session's context to the log server
 * (the GMC2 logUrl, path /game).
 */
public class Log {
	private static final String TAG = "Log";

	public static void i(String tag, String msg) { com.zalvovan.Log.i(tag, msg); }
	public static void w(String tag, String msg) { com.zalvovan.Log.w(tag, msg); }
	public static void e(String tag, String msg) { com.zalvovan.Log.e(tag, msg); }

	public static void sendGameLog(int logID, int detailID, String pcSeq, Map<String, Object> logData) {
		SessionImpl session = SessionImpl.getInstance();
		String logUrl = session.getUrl("logUrl");
		// An empty logUrl means no session yet, so nothing is sent.
		if (TextUtils.isEmpty(logUrl)) {
			w(TAG, "sendGameLog : logUrl is null or empty, call createSession first");
			return;
		}
		JSONObject log = new JSONObject();
		try {
			log.put("logType", "game");
			log.put("logId", logID);
			log.put("logDetailId", detailID);
			log.put("pcSeq", pcSeq);
			log.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
			log.put("playerId", session.getPlayerID());
			log.put("worldId", session.getWorld());
			log.put("countryCode", session.getCountryCode());
			log.put("timestamp", System.currentTimeMillis());
			// org.json removes a key put with null, so a null logData or pcSeq leaves that field
			// out.
			log.put("data", logData == null ? null : new JSONObject(logData));
		} catch (JSONException e) {
			// Fields put before the failure are still sent.
			w(TAG, e.toString());
		}
		// The caller gets no callback; the result is only written to the log.
		new HttpAsyncTask(logUrl + "/game").execute(log, (result, response) -> i(TAG, "sendGameLog " + result));
	}
}
