/*
 * Turns Kakao SDK calls into listener callbacks that take a Result. handler adapts each SDK
 * response: completion is success code 0 with the JSON, while errors are not connected for HTTP
 * 401 or code 65537 otherwise. Profile and friend data are parsed into KakaoProfile and run
 * through Profile.findPlayers with channel 2 before the listener hears back. Messages, stories and
 * unregistering report only the Result.
 */
package net.zalvovan;

import android.graphics.Bitmap;

import com.kakao.api.KakaoResponseHandler;
import com.zalvovan.core.ActivityManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Kakao for the game, on the Kakao Game SDK: the user's profile and friends with their player IDs (friends who
 * play come first), link messages, story posts and unregistering.
 */
public class Kakao {
	private static final String TAG = "Kakao";
	/**
	 * Matches the code of Channel.Kakao.
	 */
	static final int CHANNEL_CODE = 2;

	public static class KakaoProfile extends Profile {
		private String nickname, profileImageURL, hashedUserKey;
		private boolean messageBlocked, supportedDevice;

		/**
		 * Lets a game build a receiver by hand. sendMessage reads only getKakaoID, so setKakaoID
		 * is enough.
		 */
		public KakaoProfile() { }

		KakaoProfile(JSONObject user) {
			id = user.optString("user_id");
			nickname = user.optString("nickname", null);
			profileImageURL = user.optString("profile_image_url", null);
			hashedUserKey = user.optString("hashed_talk_user_id", null);
			// message_blocked defaults to false and supported_device to true when absent.
			messageBlocked = user.optBoolean("message_blocked");
			supportedDevice = user.optBoolean("supported_device", true);
		}

		public void setKakaoID(String kakaoID) { id = kakaoID; }

		public String getKakaoID() { return id; }

		public String getNickname() { return nickname; }

		public String getProfileImageURL() { return profileImageURL; }

		public String getHashedUserKey() { return hashedUserKey; }

		public boolean getMessageBlocked() { return messageBlocked; }

		public boolean getSupportedDevice() { return supportedDevice; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, KakaoProfile profile); }

	public interface RequestFriendsListener { void onReceived(Result result, List<KakaoProfile> appBuddyList, List<KakaoProfile> buddyList); }

	public interface SendMessageListener { void onSend(Result result); }

	public interface PostStoryListener { void onPost(Result result); }

	public interface UnregisterListener { void onUnregister(Result result); }

	/** The SDK's answer as a Result; not logged in (401) answers not connected. */
	private static KakaoResponseHandler handler(BiConsumer<Result, JSONObject> done) {
		return new KakaoResponseHandler() {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				// Success ignores the HTTP and Kakao statuses passed in.
				done.accept(new Result(0, "Success"), result);
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				// Other errors carry kakaoStatus and the server's message text. The error JSON
				// itself is dropped and null passed on.
				done.accept(httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED ? Profile.notConnected(TAG)
						: new Result(65537, "kakaoStatus : " + kakaoStatus + ", " + result.optString("message")), null);
			}
		};
	}

	public static void requestMyProfile(RequestMyProfileListener listener) {
		com.kakao.api.Kakao.localUser(handler((result, user) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null);
				return;
			}
			KakaoProfile me = new KakaoProfile(user);
			// The listener gets the profile with findPlayers' result even if the lookup fails.
			Profile.findPlayers(CHANNEL_CODE, Collections.singletonList(me), r -> listener.onReceived(r, me));
		}));
	}

	public static void requestFriends(RequestFriendsListener listener) {
		com.kakao.api.Kakao.friends(handler((result, data) -> {
			if (!result.isSuccess()) {
				listener.onReceived(result, null, null);
				return;
			}
			List<KakaoProfile> friends = new ArrayList<>(), app = new ArrayList<>(), others = new ArrayList<>();
			JSONArray array = data.optJSONArray("friends_info");
			// A missing friends_info array gives an empty friend list.
			for (int i = 0; array != null && i < array.length(); i++) friends.add(new KakaoProfile(array.optJSONObject(i)));
			Profile.findPlayers(CHANNEL_CODE, friends, r -> {
				// Splitting waits for findPlayers, so app and others are built only after the
				// lookup has answered.
				Profile.split(friends, app, others);
				listener.onReceived(r, app, others);
			});
		}));
	}

	public static void sendMessage(KakaoProfile receiver, String templateID, String executeURL, Map<String, String> tags, SendMessageListener listener) {
		// Only the receiver's Kakao ID is read from the profile. templateID, executeURL and tags
		// go to the SDK untouched, and the response JSON is ignored.
		com.kakao.api.Kakao.sendLinkMessage(ActivityManager.getInstance().getActivity(), handler((r, o) -> listener.onSend(r)),
				receiver.getKakaoID(), templateID, executeURL, tags);
	}

	public static void sendMessage(KakaoProfile receiver, String templateID, Bitmap image, String executeURL, Map<String, String> tags,
								   SendMessageListener listener) {
		// Same as above, with an image attached through sendLinkImageMessage.
		com.kakao.api.Kakao.sendLinkImageMessage(ActivityManager.getInstance().getActivity(), handler((r, o) -> listener.onSend(r)),
				receiver.getKakaoID(), templateID, image, executeURL, tags);
	}

	public static void postStory(Bitmap image, String message, String executeURL, PostStoryListener listener) {
		// The listener gets only the Result of the story post.
		com.kakao.api.Kakao.postStory(ActivityManager.getInstance().getActivity(), handler((r, o) -> listener.onPost(r)), image, message, executeURL);
	}

	public static void unregister(UnregisterListener listener) {
		// Reports through the same handler, so a lapsed login shows as not connected.
		com.kakao.api.Kakao.unregister(handler((r, o) -> listener.onUnregister(r)));
	}
}
