/*
 * Wraps the SDK's com.zalvovan.Session for the old API. Each method forwards to the wrapped
 * session and converts on the way: channels through Channel.comName and Channel.of, results
 * through Result.of, and the option, OTP and restriction types into this class's copies. The
 * singleton exists only once the SDK session does. createSession builds it after the SDK call
 * succeeds, and getInstance also builds it on demand once the core session's status leaves NONE.
 * issueOTP skips the wrapper and calls SessionImpl directly with the static OTP settings.
 */
package net.zalvovan;

import android.app.Activity;
import android.content.Intent;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The old API's session: an adapter over com.zalvovan.Session that names channels by the Channel enum and hands the
 * launcher's activity events on to the SDK core (and through it to the plug-ins and channels).
 */
public class Session {
	/** OTP settings of the old API, sent with issueOTP: digits, life in seconds, history in days (0: the server's default). */
	public static int OTP_LENGTH = 8;
	public static int OTP_LIFE_CYCLE = 0;
	public static int OTP_HISTORY_PERIOD = 0;
	public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;

	private static Session instance;
	/**
	 * Taken when the first instance is built, whether through getInstance or createSession.
	 */
	private final com.zalvovan.Session session = com.zalvovan.Session.getInstance();

	public interface SignInListener { void onSignIn(Result result, List<ChannelConnectOption> channelConnectOptionList); }
	public interface ChannelSignInListener { void onChannelSignIn(Result result, Channel channel); }
	public interface ConnectToChannelListener { void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList); }
	public interface SelectChannelConnectOptionListener { void onSelect(Result result); }
	public interface DisconnectFromChannelListener { void onDisconnect(Result result); }
	public interface IssueOTPListener { void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> list); }
	public interface RequestOTPInfoListener { void onReceived(Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput); }
	public interface CopyPlayerIDWithOTPListener { void onCopy(Result result, RestrictOTPInput restrictOTPInput); }

	/** getValue() is the number the Unity bridge reads back (0..3); com has no UpdateChannelConnection. */
	public enum ChannelConnectOptionType {
		/**
		 * The order matters because getValue is the ordinal; reordering the entries changes the
		 * numbers the bridge reads.
		 */
		Cancel, UpdateChannelConnection, LoadChannelConnection, CreateChannelConnection;

		/**
		 * For example LoadChannelConnection gives 2.
		 */
		public int getValue() { return ordinal(); }
	}

	public static class ChannelConnectOption {
		private final ChannelConnectOptionType type;
		private final String playerID, channelID, region;
		private final Channel channel;

		public ChannelConnectOption(ChannelConnectOptionType type, String playerID, Channel channel, String channelID, String region) {
			this.type = type;
			this.playerID = playerID;
			this.channel = channel;
			this.channelID = channelID;
			this.region = region;
		}

		public ChannelConnectOptionType getType() { return type; }
		public String getPlayerID() { return playerID; }
		public Channel getChannel() { return channel; }
		public String getChannelID() { return channelID; }
		public String getRegion() { return region; }
	}

	public static class OTPAuthenticationHistory {
		/**
		 * The wrapped history; each getter reads straight through to it.
		 */
		private final com.zalvovan.Session.OTPAuthenticationHistory history;

		OTPAuthenticationHistory(com.zalvovan.Session.OTPAuthenticationHistory history) { this.history = history; }

		public String getGameCode() { return history.getGameCode(); }
		public String getPlayerID() { return history.getPlayerID(); }
		public String getCreationDate() { return history.getCreationDate(); }
	}

	/** An empty info (all null) stands for a failed request, as the bridge reads it unchecked. */
	public static class OTPInfo {
		private final com.zalvovan.Session.OTPInfo info;

		OTPInfo(com.zalvovan.Session.OTPInfo info) { this.info = info; }

		public String getOTP() { return info == null ? null : info.getOTP(); }
		public String getPlayerID() { return info == null ? null : info.getPlayerID(); }
		public String getRegion() { return info == null ? null : info.getRegion(); }
		public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() { return info == null ? null : histories(info.getOTPAuthenticationHistoryList()); }
	}

	/** No restriction reads as fail count 0 and no retry time. */
	public static class RestrictOTPInput {
		private final com.zalvovan.Session.RestrictOTPInput restrict;

		RestrictOTPInput(com.zalvovan.Session.RestrictOTPInput restrict) { this.restrict = restrict; }

		public int getFailCount() { return restrict == null ? 0 : restrict.getFailCount(); }
		public String getRetryDateTime() { return restrict == null ? null : restrict.getRetryDateTime(); }
	}

	/** Null until the SDK session exists, whichever bridge's createSession started it. */
	public static synchronized Session getInstance() {
		// Lets a session started through the other bridge's createSession still get this wrapper.
		if (instance == null && SessionImpl.getInstance().getStatus() != SessionStatus.NONE) {
			instance = new Session();
		}
		return instance;
	}

	public static synchronized boolean createSession(Activity activity) {
		// When the SDK refuses, no instance is made here and getInstance may still return null.
		if (!com.zalvovan.Session.createSession(activity)) {
			return false;
		}
		// Keeps any instance that getInstance has already made.
		if (instance == null) {
			instance = new Session();
		}
		return true;
	}

	private static List<OTPAuthenticationHistory> histories(List<com.zalvovan.Session.OTPAuthenticationHistory> list) {
		// A null list stays null instead of becoming empty, so listeners can tell no list from an
		// empty one.
		if (list == null) return null;
		List<OTPAuthenticationHistory> out = new ArrayList<>();
		for (com.zalvovan.Session.OTPAuthenticationHistory h : list) out.add(new OTPAuthenticationHistory(h));
		return out;
	}

	private static List<ChannelConnectOption> options(List<com.zalvovan.Session.ChannelConnectOption> list) {
		if (list == null) return null;
		List<ChannelConnectOption> out = new ArrayList<>();
		for (com.zalvovan.Session.ChannelConnectOption o : list) {
			// Types are matched by name, so each SDK type becomes the entry of the same name here,
			// and Channel.of turns the SDK's channel name back into a Channel.
			out.add(new ChannelConnectOption(ChannelConnectOptionType.valueOf(o.getType().name()), o.getPlayerID(),
					Channel.of(o.getChannelName()), o.getChannelID(), o.getRegion()));
		}
		return out;
	}

	/** The SDK signs in without options (channel conflicts come with connectToChannel), so the list is empty. */
	public void signIn(SignInListener listener) {
		session.signIn(r -> listener.onSignIn(Result.of(r), new ArrayList<>()));
	}

	public void setChannelSignInListener(ChannelSignInListener listener) {
		// A null listener is passed on as null, which clears the SDK's channel sign-in listener.
		session.setChannelSignInListener(listener == null ? null : (r, name) -> listener.onChannelSignIn(Result.of(r), Channel.of(name)));
	}

	public void connectToChannel(Channel channel, ConnectToChannelListener listener) {
		session.connectToChannel(channel.comName(), (r, list) -> listener.onConnect(Result.of(r), options(list)));
	}

	/** UpdateChannelConnection, which the SDK does not offer, is taken as Cancel. */
	public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) {
		// Starts at Cancel and takes the SDK type whose name matches. UpdateChannelConnection
		// matches nothing, so it is sent as Cancel.
		com.zalvovan.Session.ChannelConnectOptionType type = com.zalvovan.Session.ChannelConnectOptionType.Cancel;
		for (com.zalvovan.Session.ChannelConnectOptionType t : com.zalvovan.Session.ChannelConnectOptionType.values()) {
			if (t.name().equals(option.getType().name())) type = t;
		}
		session.selectChannelConnectOption(new com.zalvovan.Session.ChannelConnectOption(type, option.getPlayerID(),
				option.getChannel().comName(), option.getChannelID(), option.getRegion()), r -> listener.onSelect(Result.of(r)));
	}

	public void disconnectFromChannel(Channel channel, DisconnectFromChannelListener listener) {
		session.disconnectFromChannel(channel.comName(), r -> listener.onDisconnect(Result.of(r)));
	}

	public void issueOTP(IssueOTPListener listener) {
		Map<String, String> settings = new HashMap<>();
		settings.put("otpLength", String.valueOf(OTP_LENGTH));
		settings.put("otpLifeCycle", String.valueOf(OTP_LIFE_CYCLE));
		settings.put("otpHistoryPeriod", String.valueOf(OTP_HISTORY_PERIOD));
		// With the defaults this sends otpLength 8, otpLifeCycle 0 and otpHistoryPeriod 0; changes
		// to the static fields take effect on the next call.
		SessionImpl.getInstance().issueOTP(settings, (r, otp, list) -> listener.onIssue(Result.of(r), otp, histories(list)));
	}

	public void requestOTPInfo(String otp, RequestOTPInfoListener listener) {
		// The wrappers are built even when the SDK gives null, so the listener never gets a null
		// OTPInfo or RestrictOTPInput.
		session.requestOTPInfo(otp, (r, info, restrict) -> listener.onReceived(Result.of(r), new OTPInfo(info), new RestrictOTPInput(restrict)));
	}

	public void copyPlayerIDWithOTP(String otp, CopyPlayerIDWithOTPListener listener) {
		// A null restriction from the SDK still arrives wrapped, reading as fail count 0.
		session.copyPlayerIDWithOTP(otp, (r, restrict) -> listener.onCopy(Result.of(r), new RestrictOTPInput(restrict)));
	}

	public void resetSession() { session.resetSession(); }
	public String getPlayerID() { return session.getPlayerID(); }
	public String getGameToken() { return session.getGameToken(); }
	public String getChannelID(Channel channel) { return session.getChannelID(channel.comName()); }
	public String getCountryCode() { return session.getCountryCode(); }
	public String getJoinedCountryCode() { return session.getJoinedCountryCode(); }
	public String getIPAddress() { return session.getIPAddress(); }
	public String getRegion() { return session.getRegion(); }
	public void setWorld(String worldID) { session.setWorld(worldID); }
	public String getWorld() { return session.getWorld(); }
	public void removeWorld() { session.removeWorld(); }

	public Cipher getCipherData(CipherType type) {
		// The cipher type is mapped by name; a null cipher from the SDK gives null.
		com.zalvovan.Cipher cipher = session.getCipherData(com.zalvovan.CipherType.valueOf(type.name()));
		return cipher == null ? null : new Cipher(cipher);
	}

	/**
	 * The launcher activity must call these lifecycle and result methods; each one is passed on
	 * unchanged to the SDK session.
	 */
	public void onResume() { session.onResume(); }
	public void onPause() { session.onPause(); }
	public void onStop() { session.onStop(); }
	public void onDestroy() { session.onDestroy(); }
	public void onConfigurationChanged(android.content.res.Configuration newConfig) { session.onConfigurationChanged(newConfig); }
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { session.onRequestPermissionsResult(requestCode, permissions, grantResults); }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { session.onActivityResult(requestCode, resultCode, data); }
}
