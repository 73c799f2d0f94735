/*
 * Fetches the signed-in Naver user's profile and links it to a player ID. requestMyProfile reads
 * the stored access token on the calling thread. With no token it answers at once with a
 * not-connected result. Otherwise it calls the profile API on a new worker thread and parses the
 * reply back on the main looper. A successful reply becomes a NaverProfile, and
 * Profile.findPlayers fills its player ID under CHANNEL_CODE before the listener hears the
 * lookup's result.
 */
package net.zalvovan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.OAuthLogin;
import com.zalvovan.core.ActivityManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/** Naver for the game, on the Naver login SDK: the user's profile with their player ID. */
public class Naver {
	private static final String TAG = "Naver";
	/**
	 * Sent as channelCode to the social server's /players lookup, so the server knows the IDs are
	 * Naver IDs.
	 */
	static final int CHANNEL_CODE = 7;
	private static final String PROFILE_API = "https://openapi.naver.com/v1/nid/me";

	public static class NaverProfile extends Profile {
		private final String encryptID, email, nickname, profileImageURL;
		private final Gender gender;

		/**
		 * A missing id becomes an empty string through optString's default, while the other fields
		 * stay null when absent.
		 */
		NaverProfile(JSONObject user) {
			id = user.optString("id");
			encryptID = user.optString("enc_id", null);
			email = user.optString("email", null);
			nickname = user.optString("nickname", null);
			profileImageURL = user.optString("profile_image", null);
			String g = user.optString("gender");
			// Any other value, a missing gender included, maps to OTHER.
			gender = "M".equals(g) ? Gender.MALE : "F".equals(g) ? Gender.FEMALE : Gender.OTHER;
		}

		public String getNaverID() { return id; }

		public String getEncryptID() { return encryptID; }

		public String getEmail() { return email; }

		public String getNickname() { return nickname; }

		public String getProfileImageURL() { return profileImageURL; }

		public Gender getGender() { return gender; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, NaverProfile profile); }

	public static void requestMyProfile(RequestMyProfileListener listener) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		OAuthLogin login = OAuthLogin.getInstance();
		String token = login.getAccessToken(context);
		if (token == null) {
			listener.onReceived(Profile.notConnected(TAG), null);
			return;
		}
		// Made on the calling thread but bound to the main looper, so parsing and every listener
		// call after the request run on the main thread.
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			// The API call runs on this worker thread, off the main thread.
			String reply = login.requestApi(context, token, PROFILE_API);
			main.post(() -> {
				try {
					JSONObject o = new JSONObject(reply);
					// Only resultcode "00" counts as success; any other code is reported with the
					// server's message and a null profile.
					if (!"00".equals(o.optString("resultcode"))) {
						listener.onReceived(new Result(65537, "resultcode : " + o.optString("resultcode") + ", " + o.optString("message")), null);
						return;
					}
					NaverProfile me = new NaverProfile(o.getJSONObject("response"));
					// The profile is handed over even when the player lookup fails; its player ID
					// is then null.
					Profile.findPlayers(CHANNEL_CODE, Collections.singletonList(me), r -> listener.onReceived(r, me));
				} catch (JSONException e) {
					listener.onReceived(new Result(65537, String.valueOf(e.getMessage())), null);
				}
			});
		}).start();
	}
}
