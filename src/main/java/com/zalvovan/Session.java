/*
 * Facade the game calls for the whole session: the account, OTP and session-value methods forward
 * to the SessionImpl singleton, so a Session object holds no state of its own. createSession hands
 * over the game's activity, and ChannelManager refuses channel lookups until the session status is
 * SIGNED, so signIn must finish before connectToChannel can succeed. Results come back through the
 * small listener interfaces declared here, and the value classes turn the server's JSON replies
 * into plain getters. The lifecycle and deep-link methods pass the host activity's events on to
 * PluginManager and ChannelManager.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.PluginManager;
import com.zalvovan.core.SessionImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform session: create it with the game's activity, sign the player in, connect login channels, move the
 * player with an OTP. The work is done by SessionImpl.
 */
public class Session {
    /**
     * Eagerly created singleton; getInstance hands out this one object.
     */
    private static final Session instance = new Session();

    public interface CreateSessionListener { void onComplete(Result result); }
    public interface ChannelSignInListener { void onChannelSignIn(Result result, String channelName); }
    public interface SignInListener { void onSignIn(Result result); }

    /**
     * A null or empty list means the channel is connected to the current player; otherwise the user picks one of
     * the options with selectChannelConnectOption. The two defaults take what channel plug-ins pass: a list
     * without options, and the server's reply to a channel link.
     */
    public interface ConnectToChannelListener {
        /**
         * The single abstract method, so the interface still works as a lambda target; both
         * defaults end up here.
         */
        void onConnect(Result result, List<ChannelConnectOption> list);

        /**
         * Any string list is dropped and null is passed on, which reads as a connected channel.
         * The cast to List picks the abstract overload, since a bare null would be ambiguous
         * between the ArrayList and JSONObject overloads.
         */
        default void onConnect(Result result, ArrayList<String> list) { onConnect(result, (List<ChannelConnectOption>) null); }

        /**
         * The reply is folded into the Result by SessionImpl.serverError, and the option list is
         * always null.
         */
        default void onConnect(Result result, JSONObject reply) { onConnect(SessionImpl.serverError(result, reply), (List<ChannelConnectOption>) null); }
    }

    public interface SelectChannelConnectOptionListener { void onSelect(Result result); }
    public interface DisconnectFromChannelListener { void onDisconnect(Result result); }
    public interface IssueOTPListener { void onIssue(Result result, String otp, List<OTPAuthenticationHistory> list); }
    public interface RequestOTPInfoListener { void onReceived(Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput); }
    public interface CopyPlayerIDWithOTPListener { void onCopy(Result result, RestrictOTPInput restrictOTPInput); }

    public enum ChannelConnectOptionType {
        /**
         * getValue returns the number given here, not the ordinal: CreateChannelConnection has
         * ordinal 2 but value 3.
         */
        Cancel(0), LoadChannelConnection(2), CreateChannelConnection(3);

        private final int value;

        ChannelConnectOptionType(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * The game passes one of these back to selectChannelConnectOption.
     */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID, channelName, channelID, region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        public ChannelConnectOptionType getType() { return type; }
        public String getPlayerID() { return playerID; }
        public String getChannelName() { return channelName; }
        public String getChannelID() { return channelID; }
        public String getRegion() { return region; }
    }

    public static class OTPAuthenticationHistory {
        private final String gameCode, playerID, creationDate;

        /**
         * optString with a null fallback leaves a field null when its key is missing; note the
         * JSON key is playerId while the field is playerID.
         */
        public OTPAuthenticationHistory(JSONObject o) {
            gameCode = o.optString("gameCode", null);
            playerID = o.optString("playerId", null);
            creationDate = o.optString("creationDate", null);
        }

        public String getGameCode() { return gameCode; }
        public String getPlayerID() { return playerID; }
        public String getCreationDate() { return creationDate; }
    }

    public static class OTPInfo {
        private final String otp, playerID, region;
        private final List<OTPAuthenticationHistory> historyList;

        public OTPInfo(JSONObject o) {
            otp = o.optString("otp", null);
            playerID = o.optString("playerId", null);
            region = o.optString("region", null);
            // optJSONArray gives null when the key is absent or is not an array, and toHistoryList
            // receives that null as it is.
            historyList = SessionImpl.toHistoryList(o.optJSONArray("otpAuthenticationHistoryList"));
        }

        public String getOTP() { return otp; }
        public String getPlayerID() { return playerID; }
        public String getRegion() { return region; }
        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() { return historyList; }
    }

    public static class RestrictOTPInput {
        private final int failCount;
        private final String retryDateTime;

        public RestrictOTPInput(JSONObject o) {
            // A missing failCount reads as 0 through optInt, and a missing retryDateTime as null.
            failCount = o.optInt("failCount");
            retryDateTime = o.optString("retryDateTime", null);
        }

        public int getFailCount() { return failCount; }
        public String getRetryDateTime() { return retryDateTime; }
    }

    public static Session getInstance() {
        return instance;
    }

    /**
     * Passes a null listener and returns whatever boolean SessionImpl gives back.
     */
    public static boolean createSession(Activity activity) {
        return SessionImpl.getInstance().createSession(activity, null);
    }

    /**
     * Same call with a listener; nothing is returned here.
     */
    public static void createSession(Activity activity, CreateSessionListener listener) {
        SessionImpl.getInstance().createSession(activity, listener);
    }

    public void setChannelSignInListener(ChannelSignInListener listener) { SessionImpl.getInstance().setChannelSignInListener(listener); }
    public void signIn(SignInListener listener) { SessionImpl.getInstance().signIn(listener); }
    public void connectToChannel(String channelName, ConnectToChannelListener listener) { SessionImpl.getInstance().connectToChannel(channelName, listener); }
    public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) { SessionImpl.getInstance().selectChannelConnectOption(option, listener); }
    public void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) { SessionImpl.getInstance().disconnectFromChannel(channelName, listener); }
    public void issueOTP(IssueOTPListener listener) { SessionImpl.getInstance().issueOTP(listener); }
    public void requestOTPInfo(String otp, RequestOTPInfoListener listener) { SessionImpl.getInstance().requestOTPInfo(otp, listener); }
    public void copyPlayerIDWithOTP(String otp, CopyPlayerIDWithOTPListener listener) { SessionImpl.getInstance().copyPlayerIDWithOTP(otp, listener); }
    public void resetSession() { SessionImpl.getInstance().resetSession(); }
    public String getPlayerID() { return SessionImpl.getInstance().getPlayerID(); }
    public String getGameToken() { return SessionImpl.getInstance().getGameToken(); }
    public Cipher getCipherData(CipherType type) { return SessionImpl.getInstance().getCipherData(type); }
    public String getChannelID(String channelName) { return SessionImpl.getInstance().getChannelID(channelName); }
    public String getCountryCode() { return SessionImpl.getInstance().getCountryCode(); }
    public String getJoinedCountryCode() { return SessionImpl.getInstance().getJoinedCountryCode(); }
    /**
     * Forwards to SessionImpl.getClientIP; the public name differs from the one behind it.
     */
    public String getIPAddress() { return SessionImpl.getInstance().getClientIP(); }
    public String getRegion() { return SessionImpl.getInstance().getRegion(); }
    public void setWorld(String worldId) { SessionImpl.getInstance().setWorld(worldId); }
    public String getWorld() { return SessionImpl.getInstance().getWorld(); }
    /**
     * Removal is just setWorld with null.
     */
    public void removeWorld() { SessionImpl.getInstance().setWorld(null); }
    public String getConnectedChannelsByAuthServer() { return SessionImpl.getInstance().getConnectedChannelsByAuthServer(); }

    /** The launcher forwards its activity events and deep links here; they go on to the plug-ins and channels. */
    public void onResume() { PluginManager.getInstance().onResume(); ChannelManager.getInstance().onResume(); }
    /**
     * As with onResume, the plug-ins hear each event before the channels do.
     */
    public void onPause() { PluginManager.getInstance().onPause(); ChannelManager.getInstance().onPause(); }
    public void onStop() { PluginManager.getInstance().onStop(); ChannelManager.getInstance().onStop(); }
    public void onDestroy() { PluginManager.getInstance().onDestroy(); ChannelManager.getInstance().onDestroy(); }

    /**
     * Both managers receive every result with no check of requestCode, so filtering by requestCode
     * is left to each plug-in and channel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        ChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The parameter is Android's Configuration, spelled out in full because
     * com.zalvovan.Configuration has the same simple name in this package.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        PluginManager.getInstance().onConfigurationChanged(newConfig);
        ChannelManager.getInstance().onConfigurationChanged(newConfig);
    }

    /** A link nm<gameCode>://<host>/... goes to the plug-in that owns the host; false for any other link. */
    public boolean onDeepLink(Uri uri) {
        // The accepted scheme is built from the configured game code, so every deep link is
        // refused while the game code is null.
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        // The compare ignores case: with game code "abc", the schemes "nmabc" and "NMABC" both
        // pass. A link with no scheme gives null here, and equalsIgnoreCase(null) is false.
        if (uri == null || gameCode == null || !("nm" + gameCode).equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // Once the scheme matches, the answer is whatever PluginManager returns.
        return PluginManager.getInstance().onDeepLink(uri);
    }
}
