package net.zalvovan;

import com.zalvovan.core.SessionImpl;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;


/**
 * A social account's profile: its ID in the channel and the player linked to it on the platform's social server.
 */
public class Profile {
	public enum Gender {
		MALE(0), FEMALE(1), OTHER(2);

		private final int value;

		Gender(int value) { this.value = value; }

		public int getValue() { return value; }
	}

	interface Reply { void onReply(Result result, JSONObject data); }

	String id, playerID;

	public String getPlayerID() { return playerID; }

	static Result notConnected(String channel) {
		return new Result(196609, channel + " is not connected");
	}

	/** Posts to the social server ({socialUrl}path) as the signed-in player; data is the reply's resultData. */
	static void request(String path, Map<String, String> params, Reply reply) {
		String url = SessionImpl.getInstance().getUrl("socialUrl");
		// A missing socialUrl passes null on, and Push.request then answers with the
		// not-initialized error without a network call.
		Push.request(url == null ? null : url + path, params, reply::onReply);
	}

	static Map<String, String> params(int channelCode, String channelID) {
		Map<String, String> params = new HashMap<>();
		params.put("channelCode", String.valueOf(channelCode));
		if (channelID != null) params.put("channelID", channelID);
		return params;
	}

	/** Sets each profile's player ID from the server's channel links, then answers with the lookup's result. */
	static <P extends Profile> void findPlayers(int channelCode, List<P> profiles, Consumer<Result> done) {
		StringBuilder ids = new StringBuilder();
		// The IDs are joined by commas with none before the first, e.g. "a,b,c". An empty list
		// sends "".
		for (P p : profiles) ids.append(ids.length() > 0 ? "," : "").append(p.id);
		Map<String, String> params = params(channelCode, null);
		params.put("channelIDs", ids.toString());
		request("/players", params, (result, data) -> {
			// Every profile is overwritten. A failed request (null data) or an ID absent from the
			// reply leaves the player ID null.
			for (P p : profiles) p.playerID = data == null ? null : data.optString(p.id, null);
			done.accept(result);
		});
	}

	/** Those who play (have a player ID) into app, the others into nonApp. */
	static <P extends Profile> void split(List<P> all, List<P> app, List<P> nonApp) {
		// This reads playerID, so it only sorts correctly after findPlayers has set it.
		for (P p : all) (p.playerID != null ? app : nonApp).add(p);
	}
}
