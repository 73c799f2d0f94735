/*
 * Reads the Google+ profile and circles of the signed-in account through Plus.PeopleApi on a
 * GoogleApiClient. It answers not connected when there is no connected client or no person. Each
 * profile list goes through Profile.findPlayers with channel 5, and friends are split into two
 * lists only once that lookup has answered.
 */
package net.zalvovan;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.zalvovan.core.ActivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google+ for the game, through the Play Games account's GoogleApiClient: the user's profile and the people in
 * their circles with their player IDs (those who play come first).
 */
public class GooglePlus {
	private static final String TAG = "GooglePlus";
	/**
	 * Matches the code of Channel.GooglePlus.
	 */
	static final int CHANNEL_CODE = 5;

	public static class GooglePlusProfile extends Profile {
		private final String nickname, profileImageURL;
		private final Gender gender;

		GooglePlusProfile(Person person) {
			id = person.getId();
			nickname = person.getDisplayName();
			profileImageURL = person.getImage().getUrl();
			int g = person.getGender();
			// Any gender but male or female, including an unset one, maps to OTHER.
			gender = g == Person.Gender.MALE ? Gender.MALE : g == Person.Gender.FEMALE ? Gender.FEMALE : Gender.OTHER;
		}

		public String getGooglePlusID() { return id; }

		public String getNickname() { return nickname; }

		public String getProfileImageURL() { return profileImageURL; }

		public Gender getGender() { return gender; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, GooglePlusProfile profile); }

	public interface RequestFriendsListener { void onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList); }

	/** The API client of the signed-in Play Games account, or null when none is signed in. */
	public static GoogleApiClient getGoogleAPIClient() {
		// A new client is built on each call and returned only if it is already connected;
		// otherwise the answer is null.
		GoogleApiClient client = new GoogleApiClient.Builder(ActivityManager.getInstance().getActivity()).build();
		return client.isConnected() ? client : null;
	}

	public static void requestMyProfile(RequestMyProfileListener listener) {
		GoogleApiClient client = getGoogleAPIClient();
		Person person = client == null ? null : Plus.PeopleApi.getCurrentPerson(client);
		if (person == null) {
			listener.onReceived(Profile.notConnected(TAG), null);
			return;
		}
		GooglePlusProfile me = new GooglePlusProfile(person);
		// The profile is handed over with findPlayers' result even if the lookup fails.
		Profile.findPlayers(CHANNEL_CODE, Collections.singletonList(me), r -> listener.onReceived(r, me));
	}

	public static void requestFriends(RequestFriendsListener listener) {
		GoogleApiClient client = getGoogleAPIClient();
		List<Person> people = client == null ? null : Plus.PeopleApi.loadVisible(client, null).getPersonBuffer();
		// Without a client no person list is loaded, and the listener hears not connected with two
		// null lists.
		if (people == null) {
			listener.onReceived(Profile.notConnected(TAG), null, null);
			return;
		}
		List<GooglePlusProfile> friends = new ArrayList<>(), app = new ArrayList<>(), others = new ArrayList<>();
		for (Person p : people) friends.add(new GooglePlusProfile(p));
		Profile.findPlayers(CHANNEL_CODE, friends, r -> {
			// Splitting waits for findPlayers, so app and others are built only after the lookup
			// has answered.
			Profile.split(friends, app, others);
			listener.onReceived(r, app, others);
		});
	}
}
