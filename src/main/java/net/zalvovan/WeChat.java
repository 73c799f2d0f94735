/*
 * Asks MSDK for WeChat relation data and turns each person into a WeChatProfile through the shared
 * MSDK.relation call, then adapts its (result, people) answer to this class's listeners. Both
 * requests use the same platform and channel code. requestMyProfile keeps only the first person,
 * while requestFriends sorts people into two fresh lists.
 */
package net.zalvovan;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;

import java.util.ArrayList;
import java.util.List;

/** WeChat for the game, on MSDK: the user's profile and game friends with their player IDs (those who play come first). */
public class WeChat {
	static final int CHANNEL_CODE = 10;

	public static class WeChatProfile extends MSDK.Person {
		WeChatProfile(PersonInfo p) { super(p); }

		public String getWeChatID() { return id; }
	}

	public interface RequestMyProfileListener { void onReceived(Result result, WeChatProfile profile); }

	public interface RequestFriendsListener { void onReceived(Result result, List<WeChatProfile> appBuddyList, List<WeChatProfile> buddyList); }

	public static void requestMyProfile(RequestMyProfileListener listener) {
		// A null or empty list gives the listener a null profile, with the result passed on
		// unchanged.
		MSDK.relation(EPlatform.ePlatform_Weixin, CHANNEL_CODE, WGPlatform::WGQueryWXMyInfo, WeChatProfile::new,
				(result, people) -> listener.onReceived(result, people == null || people.isEmpty() ? null : people.get(0)));
	}

	public static void requestFriends(RequestFriendsListener listener) {
		MSDK.relation(EPlatform.ePlatform_Weixin, CHANNEL_CODE, WGPlatform::WGQueryWXGameFriendsInfo, WeChatProfile::new, (result, people) -> {
			// With no people, both lists are null, so listeners have to check before iterating.
			if (people == null) {
				listener.onReceived(result, null, null);
				return;
			}
			List<WeChatProfile> app = new ArrayList<>(), others = new ArrayList<>();
			Profile.split(people, app, others);
			listener.onReceived(result, app, others);
		});
	}
}
