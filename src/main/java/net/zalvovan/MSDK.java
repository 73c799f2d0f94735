package net.zalvovan;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.consts.TokenType;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * MSDK, the QQ and WeChat login SDK: the payment parameters (pf, pfKey, payToken) of the logged-in account for
 * Midas payments (null when no one is logged in), and the relation queries that QQ and WeChat make.
 */
public class MSDK {
	/** A QQ or WeChat user as MSDK's relation info describes them. */
	static class Person extends Profile {
		private final String nickname, profileImageURL, profileThumbnailImageURL, province, gender, city, gpsCity, lang, country;
		private final float distance;
		private final boolean isFriend;
		private final long timestamp;

		Person(PersonInfo p) {
			id = p.openId;
			nickname = p.nickName;
			profileImageURL = p.pictureLarge;
			profileThumbnailImageURL = p.pictureSmall;
			province = p.province;
			gender = p.gender;
			city = p.city;
			gpsCity = p.gpsCity;
			distance = p.distance;
			isFriend = p.isFriend;
			timestamp = p.timestamp;
			lang = p.lang;
			country = p.country;
		}

		public String getNickname() { return nickname; }

		public String getProfileImageURL() { return profileImageURL; }

		public String getProfileThumbnailImageURL() { return profileThumbnailImageURL; }

		public String getProvince() { return province; }

		public String getGender() { return gender; }

		public String getCity() { return city; }

		public String getGpsCity() { return gpsCity; }

		public float getDistance() { return distance; }

		public boolean isFriend() { return isFriend; }

		public long getTimestamp() { return timestamp; }

		public String getLang() { return lang; }

		public String getCountry() { return country; }
	}

	/** Answers to relation queries, in the order the queries were sent. */
	private static final Queue<Consumer<RelationRet>> pending = new ConcurrentLinkedQueue<>();
	private static final WGPlatformObserver observer = ret -> {
		// An answer with no pending query is dropped.
		Consumer<RelationRet> answer = pending.poll();
		if (answer != null) answer.accept(ret);
	};

	private static LoginRet login() {
		LoginRet ret = new LoginRet();
		// WGGetLoginRecord fills ret with the current login's platform, tokens and pf_key.
		WGPlatform.WGGetLoginRecord(ret);
		return ret;
	}

	/** QQ's pay token, or WeChat's access token (its pay token). */
	public static String getPayToken() {
		LoginRet ret = login();
		// QQ logins use the QQ pay token; any other platform uses WeChat's access token. There is
		// no answer when no token of that type exists.
		int type = ret.platform == EPlatform.ePlatform_QQ.val() ? TokenType.eToken_QQ_Pay : TokenType.eToken_WX_Access;
		for (TokenRet t : ret.token) if (t.type == type) return t.value;
		return null;
	}

	public static String getPfKey() {
		return login().pf_key;
	}

	public static String getPf(String gameCustomInfo) {
		// Null when nobody is logged in.
		return login().platform == EPlatform.ePlatform_None.val() ? null : WGPlatform.WGGetPf(gameCustomInfo);
	}

	/** Sends a relation query of the platform and answers with its people and their player IDs. */
	static <P extends Person> void relation(EPlatform platform, int channelCode, BooleanSupplier query, Function<PersonInfo, P> make,
											BiConsumer<Result, List<P>> done) {
		// Any platform other than QQ is named WeChat in messages.
		String name = platform == EPlatform.ePlatform_QQ ? "QQ" : "WeChat";
		Consumer<RelationRet> answer = ret -> {
			// A non-zero flag is a failure, reported as 65537 with MSDK's description.
			if (ret.flag != 0) {
				done.accept(new Result(65537, "flag : " + ret.flag + ", " + ret.desc), null);
				return;
			}
			List<P> people = new ArrayList<>();
			for (PersonInfo p : ret.persons) people.add(make.apply(p));
			Profile.findPlayers(channelCode, people, r -> done.accept(r, people));
		};
		// The query is sent only when the logged-in account belongs to this platform.
		if (login().platform != platform.val()) {
			done.accept(Profile.notConnected(name), null);
			return;
		}
		// Queued before the query is sent, so an answer that arrives at once finds its consumer.
		pending.add(answer);
		WGPlatform.WGSetObserver(observer);
		// False means the query was not sent; its answer is removed so that a later answer cannot
		// reach it.
		if (!query.getAsBoolean()) {
			pending.remove(answer);
			done.accept(Profile.notConnected(name), null);
		}
	}
}
