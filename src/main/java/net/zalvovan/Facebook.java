/*
 * Wraps Facebook SDK Graph calls in listener callbacks that take a Result. graph runs each Graph
 * request on the active session and answers not connected when none is open. Profile and friend
 * results then go through Profile.findPlayers to attach player IDs before the listener hears back.
 * Invitation calls first fetch "me" for the user's ID and name, then reach the platform server
 * through Profile.request with Profile.params for channel 1.
 */
package net.zalvovan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zalvovan.core.ActivityManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Facebook for the game, on the Facebook SDK: the user's profile and friends with their player IDs, game
 * invitations (kept by the platform's social server) and posts to the user's feed.
 */
public class Facebook {
	private static final String TAG = "Facebook";
	/**
	 * Matches the code of Channel.Facebook and is passed to the server with each lookup.
	 */
	static final int CHANNEL_CODE = 1;

	public static class FacebookProfile extends Profile {
		private final String name;

		FacebookProfile(JSONObject user) {
			id = user.optString("id");
			name = user.optString("name", null);
		}

		public String getFacebookID() { return id; }

		public String getName() { return name; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, FacebookProfile profile); }

	public interface RequestFriendsListener { void onReceived(Result result, List<FacebookProfile> friends); }

	public interface InviteFriendsListener { void onInvite(Result result, List<String> facebookIDs); }

	public interface RequestInvitersListener { void onReceived(Result result, List<FacebookProfile> inviters); }

	public interface DeleteInvitersListener { void onDelete(Result result); }

	public interface PostPhotoListener { void onPost(Result result); }

	public interface PostStatusUpdateListener { void onPost(Result result); }

	private static Session session() {
		Session s = Session.getActiveSession();
		// A session that exists but is not opened counts as none.
		return s != null && s.isOpened() ? s : null;
	}

	/** A Graph API call on the open session; without one it answers not connected. */
	private static void graph(String path, Bundle params, HttpMethod method, BiConsumer<Result, JSONObject> done) {
		Session s = session();
		if (s == null) {
			done.accept(Profile.notConnected(TAG), null);
			return;
		}
		// Any Graph error becomes code 65537 carrying the error, and success is code 0. The graph
		// object is passed on either way.
		new Request(s, path, params, method, response -> done.accept(response.getError() == null ? new Result(0, "Success")
				: new Result(65537, response.getError()), response.getGraphObject())).executeAsync();
	}

	private static List<FacebookProfile> profiles(JSONArray array) {
		List<FacebookProfile> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) list.add(new FacebookProfile(array.optJSONObject(i)));
		return list;
	}

	public static void addPermissions(List<String> permissions) {
		Session s = session();
		if (s == null || permissions == null) {
			Log.w(TAG, "addPermissions : " + (s == null ? "not connected" : "no permissions"));
			return;
		}
		// No result is reported back to the caller.
		s.requestNewPublishPermissions(new Session.NewPermissionsRequest(ActivityManager.getInstance().getActivity(), permissions));
	}

	public static void requestMyProfile(RequestMyProfileListener listener) {
		graph("me", null, HttpMethod.GET, (result, user) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null);
				return;
			}
			FacebookProfile me = new FacebookProfile(user);
			// The listener gets findPlayers' result, but always with the profile, even when the
			// lookup fails.
			Profile.findPlayers(CHANNEL_CODE, Collections.singletonList(me), r -> listener.onReceived(r, me));
		});
	}

	public static void requestFriends(RequestFriendsListener listener) {
		graph("me/friends", null, HttpMethod.GET, (result, data) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null);
				return;
			}
			// Friends come from the "data" array; a missing one gives an empty list.
			List<FacebookProfile> friends = profiles(data.optJSONArray("data"));
			Profile.findPlayers(CHANNEL_CODE, friends, r -> listener.onReceived(r, friends));
		});
	}

	/** Opens the game-request dialog; the server keeps who was invited, for their requestInviters. */
	public static void inviteFriends(String message, String actionTitle, InviteFriendsListener listener) {
		// "me" is fetched first because the server request needs the inviter's ID and name.
		graph("me", null, HttpMethod.GET, (result, user) -> {
			if (!result.isSuccess()) {
				listener.onInvite(result, null);
				return;
			}
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putString("title", actionTitle);
			new WebDialog.RequestsDialogBuilder(ActivityManager.getInstance().getActivity(), session(), params).setOnCompleteListener((values, error) -> {
				if (error != null) {
					listener.onInvite(new Result(65537, error.getMessage()), null);
					return;
				}
				List<String> to = new ArrayList<>();
				// The dialog returns recipients as to[0], to[1] and so on, and reading stops at
				// the first missing index. With to[0] and to[1], the server gets "id0,id1".
				for (int i = 0; values.containsKey("to[" + i + "]"); i++) to.add(values.getString("to[" + i + "]"));
				Map<String, String> p = Profile.params(CHANNEL_CODE, user.optString("id"));
				p.put("name", user.optString("name"));
				p.put("to", TextUtils.join(",", to));
				// The IDs reach the listener only when the server stored the invitation.
				Profile.request("/invite", p, (r, data) -> listener.onInvite(r, r.isSuccess() ? to : null));
			}).build().show();
		});
	}

	public static void requestInviters(RequestInvitersListener listener) {
		graph("me", null, HttpMethod.GET, (result, user) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null);
				return;
			}
			Profile.request("/inviters", Profile.params(CHANNEL_CODE, user.optString("id")), (r, data) -> {
				// With no data the list stays empty, so the loop below never touches the null
				// array.
				JSONArray array = data == null ? null : data.optJSONArray("inviters");
				List<FacebookProfile> inviters = profiles(array);
				// Player IDs are read from the same index of the raw array, since
				// FacebookProfile's constructor does not take them.
				for (int i = 0; i < inviters.size(); i++) inviters.get(i).playerID = array.optJSONObject(i).optString("playerID");
				listener.onReceived(r, r.isSuccess() ? inviters : null);
			});
		});
	}

	public static void deleteInviters(List<String> playerIDs, DeleteInvitersListener listener) {
		if (playerIDs == null || playerIDs.isEmpty()) {
			// An empty or null list is refused with code 65538 before any network call.
			listener.onDelete(new Result(65538, "playerIDs is empty"));
			return;
		}
		graph("me", null, HttpMethod.GET, (result, user) -> {
			if (!result.isSuccess()) {
				listener.onDelete(result);
				return;
			}
			Map<String, String> p = Profile.params(CHANNEL_CODE, user.optString("id"));
			p.put("playerIDs", TextUtils.join(",", playerIDs));
			Profile.request("/inviters/delete", p, (r, data) -> listener.onDelete(r));
		});
	}

	public static void postPhoto(String message, Bitmap image, PostPhotoListener listener) {
		Bundle params = new Bundle();
		params.putString("message", message);
		// The Bitmap is sent as a parcelable "picture" parameter of the photo upload.
		params.putParcelable("picture", image);
		graph("me/photos", params, HttpMethod.POST, (result, data) -> listener.onPost(result));
	}

	public static void postStatusUpdate(String message, String name, String picture, String link, String caption, String description,
										PostStatusUpdateListener listener) {
		// message is added on top of the five shared feed fields.
		Bundle params = feed(name, picture, link, caption, description);
		params.putString("message", message);
		graph("me/feed", params, HttpMethod.POST, (result, data) -> listener.onPost(result));
	}

	public static void postStatusUpdate(String name, String picture, String link, String caption, String description, Map<String, String> extras,
										PostStatusUpdateListener listener) {
		Bundle params = feed(name, picture, link, caption, description);
		// the bridge's extras come from JSON, so a value may be a number or a boolean despite the type
		if (extras != null) for (Map.Entry<String, ?> e : extras.entrySet()) params.putString(e.getKey(), String.valueOf(e.getValue()));
		// Extras are put after the feed fields, so an extra with the same key, such as "link",
		// replaces it.
		graph("me/feed", params, HttpMethod.POST, (result, data) -> listener.onPost(result));
	}

	private static Bundle feed(String name, String picture, String link, String caption, String description) {
		// Null arguments are stored as null values in the Bundle.
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("picture", picture);
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("description", description);
		return params;
	}
}
