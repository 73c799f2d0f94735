/*
 * Gets the QQ user's own profile and game friends. Both requests go through MSDK.relation with the
 * QQ platform, this CHANNEL_CODE, a WGPlatform query and the QQProfile constructor. The friends
 * reply is split by Profile.split into those with a player ID and the rest.
 */
package net.zalvovan;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;

import java.util.ArrayList;
import java.util.List;

/** QQ for the game, on MSDK: the user's profile and game friends with their player IDs (those who play come first). */
public class QQ {
	/**
	 * The channel code under which player IDs are looked up for QQ IDs.
	 */
	static final int CHANNEL_CODE = 9;

	public static class QQProfile extends MSDK.Person {
		QQProfile(PersonInfo p) { super(p); }

		public String getQQID() { return id; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, QQProfile profile); }

	public interface RequestFriendsListener { void onReceived(Result result, List<QQProfile> appBuddyList, List<QQProfile> buddyList); }

	public static void requestMyProfile(RequestMyProfileListener listener) {
		// A null or empty list gives a null profile; otherwise only the first person is used.
		MSDK.relation(EPlatform.ePlatform_QQ, CHANNEL_CODE, WGPlatform::WGQueryQQMyInfo, QQProfile::new,
				(result, people) -> listener.onReceived(result, people == null || people.isEmpty() ? null : people.get(0)));
	}

	public static void requestFriends(RequestFriendsListener listener) {
		MSDK.relation(EPlatform.ePlatform_QQ, CHANNEL_CODE, WGPlatform::WGQueryQQGameFriendsInfo, QQProfile::new, (result, people) -> {
			// A null list gives null for both lists, so the caller can tell failure from having no
			// friends.
			if (people == null) {
				listener.onReceived(result, null, null);
				return;
			}
			List<QQProfile> app = new ArrayList<>(), others = new ArrayList<>();
			Profile.split(people, app, others);
			listener.onReceived(result, app, others);
		});
	}
}
