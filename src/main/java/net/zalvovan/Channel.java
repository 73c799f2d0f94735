package net.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.plugin.IChannel;

/**
 * The login channels of the old API, each with the code that com's channel plug-ins carry (GooglePlus is 5 in both).
 */
public enum Channel {
	EveryZalvovan(0), Facebook(1), Kakao(2), GooglePlus(5), AppleGameCenter(6), Naver(7), QQ(9), WeChat(10), CO(11);

	/**
	 * Kept as text because plug-in codes are compared as strings, so GooglePlus(5) matches a
	 * plug-in whose code is "5".
	 */
	private final String code;

	Channel(int code) { this.code = String.valueOf(code); }

	/** The name of com's channel plug-in with this code, or this channel's own name when none is registered. */
	String comName() {
		ChannelManager manager = ChannelManager.getInstance();
		for (String name : manager.getChannelKeys()) {
			if (code.equals(manager.getChannel(name).getCode())) return name;
		}
		return name();
	}

	static Channel of(String comName) {
		IChannel channel = ChannelManager.getInstance().getChannel(comName);
		for (Channel c : values()) {
			// With no plug-in registered under comName, the enum constant's own name is matched
			// instead, e.g. "Kakao" gives Kakao.
			if (channel != null ? c.code.equals(channel.getCode()) : c.name().equals(comName)) return c;
		}
		return null;
	}
}
