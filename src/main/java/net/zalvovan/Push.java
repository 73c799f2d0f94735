/*
 * Offers the old API's push calls in two kinds. Local notifications and the device's allow
 * settings go straight to the pushnotification kit, and the two allow enums map by ordinal. Every
 * server call runs through push() and then request(). push builds gatewayUrl_push plus "/push/"
 * plus the path, and request adds gameCode, playerID and gameToken from the session and posts.
 * Each public method turns the reply's resultData into its listener's arguments, and a missing
 * gateway URL answers at once with a session-not-initialized result and no network call.
 */
package net.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * The old API's push: local notifications and the allow settings over com.zalvovan.pushnotification; pushes to other
 * players, the player's use-push switches and the per-world allow settings on the push server (gatewayUrl_push).
 */
public class Push {
	/** In com's order (NONE, ON, OFF), so the two map by ordinal. */
	public enum AllowPushNotification { NONE, ON, OFF }

	/**
	 * One switch from the server's use list; getUsePushNotification treats notificationID 0 as the
	 * switch for all pushes.
	 */
	public static class UsePush {
		private final int notificationID;
		private final boolean use;

		UsePush(int notificationID, boolean use) { this.notificationID = notificationID; this.use = use; }

		public int getNotificationID() { return notificationID; }
		public boolean isUse() { return use; }
	}

	/**
	 * One world's settings; setWorldsAllowPushNotification sends each value by its enum name and
	 * getWorldsAllowPushNotification parses the names back.
	 */
	public static class WorldAllowPushNotification {
		private final String worldID;
		private final AllowPushNotification notice, game, nightNotice;

		public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
			this.worldID = worldID;
			this.notice = notice;
			this.game = game;
			this.nightNotice = nightNotice;
		}

		public String getWorldID() { return worldID; }
		public AllowPushNotification getNotice() { return notice; }
		public AllowPushNotification getGame() { return game; }
		public AllowPushNotification getNightNotice() { return nightNotice; }
	}

	public interface SendPushNotificationListener { void onSend(Result result); }
	public interface SetUsePushNotificationListener { void onSet(Result result); }
	public interface GetUsePushNotificationListener { void onGet(Result result, boolean use); }
	public interface GetUsePushNotificationListListener { void onGet(Result result, List<UsePush> usePushList); }
	public interface SetAllowPushNotificationListener { void onSet(Result result); }
	public interface GetAllowPushNotificationListener {
		void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
	}
	public interface SetWorldsAllowPushNotificationListener { void onSet(Result result); }
	public interface GetWorldsAllowPushNotificationListener { void onGet(Result result, List<WorldAllowPushNotification> list); }

	/**
	 * Also used by Profile.request and UiView.reqeustRewardViewData, which post through request
	 * below.
	 */
	interface Reply { void onReply(Result result, JSONObject data); }

	private static Context context() { return ActivityManager.getInstance().getApplicationContext(); }

	/** Posts to url as the signed-in player; data is the reply's resultData. */
	static void request(String url, Map<String, String> params, Reply reply) {
		SessionImpl session = SessionImpl.getInstance();
		// The URL is null when the session's settings lack the key the caller built it from; the
		// reply then comes at once with null data.
		if (url == null) {
			reply.onReply(new Result(196612, "Session is not initialized, Please call Session.createSession()"), null);
			return;
		}
		// These entries are written into the caller's own map and overwrite any same keys, so
		// every request carries the signed-in game and player.
		params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
		params.put("playerID", session.getPlayerID());
		params.put("gameToken", session.getGameToken());
		new NetworkHelper<>(url, NetworkHelper.POST, NetworkHelper.getCONVERTER_JSON_OBJECT()).execute(params, (result, json) -> {
			// A missing body is replaced by an empty object so serverError and optJSONObject still
			// run; resultData is then null.
			JSONObject body = json != null ? json : new JSONObject();
			// The result comes from SessionImpl.serverError over the network result and the body,
			// then converted to the old Result type.
			reply.onReply(Result.of(SessionImpl.serverError(result, body)), body.optJSONObject("resultData"));
			return Unit.INSTANCE;
		});
	}

	private static void push(String path, Map<String, String> params, Reply reply) {
		String gateway = SessionImpl.getInstance().getUrl("gatewayUrl_push");
		request(gateway == null ? null : gateway + "/push/" + path, params, reply);
	}

	/**
	 * Arguments come in key, value pairs: even indexes are keys, odd indexes are values. For
	 * example params("use", true, "notificationID", 0) gives use=true and notificationID=0.
	 */
	private static Map<String, String> params(Object... keyValues) {
		Map<String, String> params = new HashMap<>();
		// String.valueOf turns a JSONArray into its JSON text, so a list of IDs a and b is sent as
		// ["a","b"].
		for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		return params;
	}

	public static void sendPushNotification(String message, List<String> playerIDList, SendPushNotificationListener listener) {
		// Sends with notificationID 0.
		sendPushNotification(message, 0, playerIDList, listener);
	}

	public static void sendPushNotification(String message, int notificationID, List<String> playerIDList, SendPushNotificationListener listener) {
		// Refused before any request, with no network call.
		if (playerIDList == null || playerIDList.isEmpty()) {
			listener.onSend(new Result(65538, "playerIDList is null or empty"));
			return;
		}
		push("send", params("message", message, "notificationID", notificationID, "playerIDs", new JSONArray(playerIDList)),
				(result, data) -> listener.onSend(result));
	}

	/** notificationID 0 is the switch for all of the player's pushes. */
	public static void setUsePushNotification(boolean use, SetUsePushNotificationListener listener) {
		setUsePushNotification(use, 0, listener);
	}

	public static void setUsePushNotification(boolean use, int notificationID, SetUsePushNotificationListener listener) {
		push("use/set", params("use", use, "notificationID", notificationID), (result, data) -> listener.onSet(result));
	}

	public static void getUsePushNotification(GetUsePushNotificationListener listener) {
		getUsePushNotificationList((result, list) -> {
			boolean use = true;
			// use starts true, so a reply with no entry for notificationID 0 reads as using push.
			// A failed request gives an empty list and also reads as true. If several id-0 entries
			// come, the last one wins.
			for (UsePush u : list) if (u.getNotificationID() == 0) use = u.isUse();
			listener.onGet(result, use);
		});
	}

	public static void getUsePushNotificationList(GetUsePushNotificationListListener listener) {
		push("use", params(), (result, data) -> {
			List<UsePush> list = new ArrayList<>();
			JSONArray array = data == null ? null : data.optJSONArray("list");
			// Null data or a missing "list" gives an empty list, still passed with the request's
			// result.
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				list.add(new UsePush(o.optInt("notificationID"), o.optBoolean("use")));
			}
			listener.onGet(result, list);
		});
	}

	/** The message and the extras make the payload; the sound name rides along in it. Returns the id that cancel takes. */
	public static int setLocalNotification(int sec, String message, int notificationID, String soundFileName, Map<String, Object> extras) {
		try {
			// The extras go in first, so an extra named "message" or "soundFileName" is
			// overwritten by the arguments.
			JSONObject json = extras == null ? new JSONObject() : new JSONObject(extras);
			json.put("message", message).put("soundFileName", soundFileName);
			return LocalPushNotification.INSTANCE.setLocalNotification(context(), sec, notificationID, PushNotificationPayload.Companion.fromJSONObject(json));
		} catch (JSONException e) {
			Log.w("Push", "setLocalNotification : " + e);
			// -1 means no notification was scheduled because the payload could not be built.
			return -1;
		}
	}

	public static boolean cancelLocalNotification(int localPushID) {
		return LocalPushNotification.INSTANCE.cancelLocalNotification(context(), localPushID);
	}

	public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice,
												SetAllowPushNotificationListener listener) {
		// Mapping by ordinal needs both enums to list NONE, ON, OFF in the same order; for example
		// OFF, at ordinal 2, becomes types[2].
		PushNotification.AllowType[] types = PushNotification.AllowType.values();
		PushNotification.INSTANCE.setAllowPushNotification(context(),
				new PushNotification.AllowTypes(types[notice.ordinal()], types[game.ordinal()], types[nightNotice.ordinal()]), result -> {
					listener.onSet(Result.of(result));
					return Unit.INSTANCE;
				});
	}

	public static void getAllowPushNotification(GetAllowPushNotificationListener listener) {
		AllowPushNotification[] types = AllowPushNotification.values();
		PushNotification.INSTANCE.getAllowPushNotification(context(), (result, t) -> {
			// The same ordinal mapping in reverse, from the kit's types back to
			// AllowPushNotification.
			listener.onGet(Result.of(result), types[t.getNotice().ordinal()], types[t.getGame().ordinal()], types[t.getNightNotice().ordinal()]);
			return Unit.INSTANCE;
		});
	}

	public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> list, SetWorldsAllowPushNotificationListener listener) {
		// A null list is refused at once; an empty list is sent as an empty array.
		if (list == null) {
			listener.onSet(new Result(65538, "worldAllowPushNotificationList is null"));
			return;
		}
		JSONArray worlds = new JSONArray();
		for (WorldAllowPushNotification w : list) {
			// Map.of rejects null values, so each world needs its ID and all three settings set.
			worlds.put(new JSONObject(Map.of("worldID", w.getWorldID(), "notice", w.getNotice().name(), "game", w.getGame().name(),
					"nightNotice", w.getNightNotice().name())));
		}
		push("worlds/set", params("worlds", worlds), (result, data) -> listener.onSet(result));
	}

	public static void getWorldsAllowPushNotification(GetWorldsAllowPushNotificationListener listener) {
		push("worlds", params(), (result, data) -> {
			List<WorldAllowPushNotification> list = new ArrayList<>();
			JSONArray array = data == null ? null : data.optJSONArray("list");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// Each setting is read back by the enum name that setWorldsAllowPushNotification
				// sends.
				list.add(new WorldAllowPushNotification(o.optString("worldID"), AllowPushNotification.valueOf(o.optString("notice")),
						AllowPushNotification.valueOf(o.optString("game")), AllowPushNotification.valueOf(o.optString("nightNotice"))));
			}
			listener.onGet(result, list);
		});
	}
}
