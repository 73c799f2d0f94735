/*
 * Fetches the signed-in player's EveryZalvovan profile and friends through Profile.request under
 * the /everyZalvovan/ path. request turns a successful answer with no data into a not-connected
 * result. Each public method parses the JSON into profiles only on success and otherwise passes
 * null.
 */
package net.zalvovan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * EveryZalvovan, the platform's own social network: the signed-in player's profile and friends, from the platform's
 * social server. A player without an EveryZalvovan account is not connected.
 */
public class EveryZalvovan {
	private static final String TAG = "EveryZalvovan";

	public static class EveryZalvovanProfile extends Profile {
		private final String nickname, profileImageURL, profileThumbnailImageURL, statusMessage;

		EveryZalvovanProfile(JSONObject o) {
			// optString without a fallback gives an empty ID when the key is absent; the other
			// fields become null.
			id = o.optString("everyZalvovanID");
			playerID = o.optString("playerID", null);
			nickname = o.optString("nickname", null);
			profileImageURL = o.optString("profileImageURL", null);
			profileThumbnailImageURL = o.optString("profileThumbnailImageURL", null);
			statusMessage = o.optString("statusMessage", null);
		}

		public String getEveryZalvovanID() { return id; }

		public String getNickname() { return nickname; }

		public String getProfileImageURL() { return profileImageURL; }

		public String getProfileThumbnailImageURL() { return profileThumbnailImageURL; }

		public String getStatusMessage() { return statusMessage; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, EveryZalvovanProfile profile); }

	public interface RequestFriendsListener {
		void onReceived(Result result, List<EveryZalvovanProfile> appBuddyList, List<EveryZalvovanProfile> buddyList);
	}

	/** The server's answer; no data (the player has no EveryZalvovan account) answers not connected. */
	private static void request(String path, Profile.Reply reply) {
		// Sends no parameters; a failed result reaches the reply unchanged.
		Profile.request("/everyZalvovan/" + path, new HashMap<>(), (result, data) ->
				reply.onReply(result.isSuccess() && data == null ? Profile.notConnected(TAG) : result, data));
	}

	public static void requestMyProfile(RequestMyProfileListener listener) {
		request("profile", (result, data) -> listener.onReceived(result, result.isSuccess() ? new EveryZalvovanProfile(data) : null));
	}

	public static void requestFriends(RequestFriendsListener listener) {
		request("friends", (result, data) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null, null);
				return;
			}
			// A missing "app" or "nonApp" array becomes an empty list, not null.
			listener.onReceived(result, profiles(data.optJSONArray("app")), profiles(data.optJSONArray("nonApp")));
		});
	}

	private static List<EveryZalvovanProfile> profiles(JSONArray array) {
		List<EveryZalvovanProfile> list = new ArrayList<>();
		// Each element becomes one profile in array order; a null array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) list.add(new EveryZalvovanProfile(array.optJSONObject(i)));
		return list;
	}
}
