/*
 * Drives the session through its states: createSession fetches the GMC2 settings (NONE to
 * INITIALIZING to INITIALIZED, or back to NONE on failure), and signIn turns the stored or new
 * player and device keys into a signed player (to SIGNED, or back to INITIALIZED on failure).
 * Calls that arrive during INITIALIZING wait in the queue and run once initialization ends either
 * way. Player data lives in AuthDataManager and is read again on every getter call. Channel, OTP
 * and reset calls need the SIGNED state and reuse signIn to switch players.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;

/**
 * The session's state and work: the GMC2 values fetched at createSession, and the signed-in player's data (kept by
 * AuthDataManager) with the server calls that change it.
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getName();
    private static final SessionImpl instance = new SessionImpl();
    /**
     * Result code returned when the session's state cannot serve a call: not initialized, a
     * sign-in already in progress, or not signed in.
     */
    static final int NOT_READY = 196612;

    /**
     * Holds the GMC2 resultData values; every access locks on the map itself because replies and
     * readers can run on different threads.
     */
    private final Map<String, String> urls = new HashMap<>();
    private Map<String, String> zalvovanSDeviceInfo;
    private final Map<String, String> commonCookies = new HashMap<>();
    /** Work that waits for the session's initialization; drained when it ends, whether it succeeded or not. */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because queued work, network callbacks and public calls read it without holding a
     * common lock.
     */
    private volatile SessionStatus status = SessionStatus.NONE;
    private Session.ChannelSignInListener channelSignInListener;

    public static SessionImpl getInstance() {
        return instance;
    }

    /** A GMC2 value, or null when the settings lack it. */
    public String getUrl(String key) {
        synchronized (urls) {
            return urls.get(key);
        }
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public String getCountryCode() { return getUrl("countryCode"); }
    public String getRegion() { return AuthDataManager.getRegion(context()); }
    public String getClientIP() { return getUrl("clientIP"); }
    public Map<String, String> getZalvovanSDeviceInfo() { return zalvovanSDeviceInfo; }
    public Map<String, String> getCommonCookies() { return commonCookies; }
    public Queue<Runnable> getQueue() { return queue; }
    public SessionStatus getStatus() { return status; }
    public String getPlayerID() { return AuthDataManager.getPlayerID(context()); }
    public String getGameToken() { return AuthDataManager.getGameToken(context()); }
    public String getDeviceKey() { return AuthDataManager.getDeviceKey(context()); }
    public String getWorld() { return (String) AuthDataManager.get(context(), "worldID"); }
    public String getJoinedCountryCode() { return AuthDataManager.getJoinedCountryCode(context()); }

    public void setWorld(String worldID) {
        Map<String, Object> values = new HashMap<>();
        values.put("worldID", worldID);
        AuthDataManager.set(context(), values);
    }

    public void setChannelSignInListener(Session.ChannelSignInListener listener) {
        channelSignInListener = listener;
    }

    /**
     * The activity is stored before the status check, so a repeated call still updates it. From
     * INITIALIZING the listener is queued and checks the status when the queue drains; NONE then
     * means the fetch failed. Every other state reports success at once. Only a call from NONE
     * registers plug-ins and fetches the settings, so a retry after a failed fetch fires
     * onCreatedSession again.
     */
    public boolean createSession(Activity activity, Session.CreateSessionListener listener) {
        Session.CreateSessionListener l = listener != null ? listener : r -> Log.i(TAG, "createSession : " + r);
        if (activity == null) {
            l.onComplete(new Result(196610, "Activity is null"));
            return false;
        }
        ActivityManager.getInstance().setActivity(activity);
        if (status != SessionStatus.NONE) {
            if (status == SessionStatus.INITIALIZING) {
                queue.add(() -> l.onComplete(status == SessionStatus.NONE ? new Result(NOT_READY, "Session is not initialized") : new Result(0, "Success")));
            } else {
                l.onComplete(new Result(0, "Success"));
            }
            return true;
        }
        PluginManager.getInstance().registerPlugins();
        PluginManager.getInstance().onCreatedSession();
        return initialize(l);
    }

    /**
     * Unlike createSession, this does not check the status and registers no plug-ins; it starts
     * the settings fetch in whatever state the session is in.
     */
    public boolean initialize() {
        return initialize(r -> Log.i(TAG, "initialize : " + r));
    }

    /** Fetches the GMC2 values; the listener hears the outcome, then the queued work runs. */
    private synchronized boolean initialize(Session.CreateSessionListener listener) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String url = configuration.getGMC2Url();
        // The status is left unchanged, and the queue is still drained so waiting work runs and
        // can see that the session is not initialized.
        if (TextUtils.isEmpty(configuration.getGameCode()) || TextUtils.isEmpty(url)) {
            listener.onComplete(new Result(65538, "gameCode or GMC2 url is empty, please check res/xml/nmconfiguration.xml"));
            drainQueue();
            return false;
        }
        // Set before the request so that createSession and signIn calls made while waiting are
        // queued instead of starting a second fetch.
        status = SessionStatus.INITIALIZING;
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", configuration.getGameCode());
        params.put("zone", configuration.getZone());
        params.put("market", configuration.getMarket());
        params.put("sdkVersion", ConfigurationImpl.SDK_VERSION);
        params.put("locale", Locale.getDefault().toString());
        SessionNetwork.getSettings(url, new HashMap<>(params), (result, reply) -> {
            Result r = serverError(result, reply);
            JSONObject data = reply.optJSONObject("resultData");
            // A reply that passes serverError but has no resultData is still a failure, with
            // detail code -201.
            if (r.isSuccess() && data == null) {
                r = new Result(1048579, -201, "GMC2 settings have no resultData");
            }
            if (r.isSuccess()) {
                // Values are stored with optString, so non-string values become their string form.
                // Keys from an earlier fetch that are missing from this reply stay in the map.
                synchronized (urls) {
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        urls.put(key, data.optString(key));
                    }
                }
                // signIn refuses to run while this gateway URL is empty, so a settings reply
                // without gatewayUrl_auth blocks sign-in.
                PlatformDetails.gatewayUrlAuth = getUrl("gatewayUrl_auth");
                // The status changes before plug-ins and the listener are told, so both already
                // see INITIALIZED.
                status = SessionStatus.INITIALIZED;
                PluginManager.getInstance().onInitializedSession();
            } else {
                // Going back to NONE lets a later createSession call try the fetch again.
                status = SessionStatus.NONE;
            }
            listener.onComplete(r);
            // The listener runs before the queue, so queued work sees the final status.
            drainQueue();
            return Unit.INSTANCE;
        });
        return true;
    }

    private void drainQueue() {
        // Polls until the queue is empty, so work added while draining also runs in this pass.
        for (Runnable runnable; (runnable = queue.poll()) != null; ) {
            runnable.run();
        }
    }

    /** The error a server reply carries: the transport's, or the body's errorCode (0 or none with success is success). */
    public static Result serverError(Result result, JSONObject reply) {
        // Example: a reply that succeeded with {"errorCode":0} returns the result unchanged. A
        // successful reply with {"errorCode":3,"errorMessage":"x"} becomes Result(1048579, 3,
        // "errorCode : 3, errorMessage : x"). A transport failure with code 65538 and no errorCode
        // defaults to -1 and keeps its detail code and message. A transport failure with any other
        // code is returned as it is.
        if (!result.isSuccess() && result.getCode() != 65538) {
            return result;
        }
        int errorCode = reply.optInt("errorCode", result.isSuccess() ? 0 : -1);
        if (errorCode == 0) {
            return result;
        }
        if (errorCode == -1) {
            return new Result(1048579, result.getDetailCode(), result.getMessage());
        }
        return new Result(1048579, errorCode, "errorCode : " + errorCode + ", errorMessage : " + reply.optString("errorMessage"));
    }

    public static List<Session.OTPAuthenticationHistory> toHistoryList(JSONArray array) {
        // A null array gives null, not an empty list. Entries that are not objects reach the
        // history constructor as null.
        if (array == null) {
            return null;
        }
        List<Session.OTPAuthenticationHistory> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Session.OTPAuthenticationHistory(array.optJSONObject(i)));
        }
        return list;
    }

    private Result checkSigned() {
        // Both conditions must hold; a null here means the caller may go on.
        if (status == SessionStatus.SIGNED && getPlayerID() != null) {
            return null;
        }
        return new Result(NOT_READY, "Session is not signed in, Please call Session.signIn()");
    }

    public void signIn(Session.SignInListener listener) {
        // The public form always asks for automatic channel sign-in and has no target player.
        signIn(listener != null ? listener : r -> Log.i(TAG, "signIn : " + r), true, null);
    }

    /** Signs in the target player (or else the stored one) on the stored device key, making them when missing; the server resumes or creates. */
    private void signIn(Session.SignInListener listener, boolean autoSignInChannels, String targetPlayerID) {
        // The whole call is queued and runs again after initialization ends; if that fails, the
        // NONE check below reports the error.
        if (status == SessionStatus.INITIALIZING) {
            queue.add(() -> signIn(listener, autoSignInChannels, targetPlayerID));
            return;
        }
        // A second sign-in is refused while one is running. From SIGNED a new sign-in is allowed
        // to proceed.
        if (status == SessionStatus.NONE || status == SessionStatus.SIGNING_IN || TextUtils.isEmpty(PlatformDetails.getGatewayUrlAuth())) {
            listener.onSignIn(new Result(NOT_READY, status == SessionStatus.SIGNING_IN ? "Sign-in is in progress" : "Session is not initialized, Please call Session.createSession()"));
            return;
        }
        Context context = context();
        // A newly made player ID or device key is stored only by storePlayer after the server
        // accepts it, so a failed attempt leaves nothing behind.
        String playerID = targetPlayerID != null ? targetPlayerID : getPlayerID() != null ? getPlayerID() : newKey();
        String deviceKey = getDeviceKey() != null ? getDeviceKey() : newKey();
        // Set before the advertising ID lookup, so a sign-in started during the lookup is already
        // refused.
        status = SessionStatus.SIGNING_IN;
        Utils.getAdvertisingId(context, advertisingID -> SessionNetwork.signIn(PlatformDetails.getGatewayUrlAuth(), playerID, deviceKey,
                ConfigurationImpl.getInstance().getGameCode(), Utils.getAndroidID(context), Locale.getDefault().getCountry(), advertisingID, (result, reply) -> {
                    Result r = serverError(result, reply);
                    if (r.isSuccess()) {
                        try {
                            // storePlayer throws if player, playerId or accessToken is missing;
                            // the error becomes detail code -201 and the sign-in fails.
                            storePlayer(context, reply.getJSONObject("resultData"), deviceKey);
                        } catch (JSONException e) {
                            r = new Result(1048579, -201, String.valueOf(e.getMessage()));
                        }
                    }
                    // A failure drops the status to INITIALIZED even if the player was signed in
                    // before this attempt.
                    status = r.isSuccess() ? SessionStatus.SIGNED : SessionStatus.INITIALIZED;
                    if (r.isSuccess()) {
                        PluginManager.getInstance().onSignedSession();
                    }
                    listener.onSignIn(r);
                    // Only the public signIn asks for automatic channel sign-in. The listener
                    // field is read on each channel result, so a listener set after signIn still
                    // hears it.
                    if (r.isSuccess() && autoSignInChannels) {
                        ChannelManager.getInstance().autoSignIn((channelResult, channelName) -> {
                            Session.ChannelSignInListener l = channelSignInListener;
                            if (l != null) {
                                l.onChannelSignIn(channelResult, channelName);
                            }
                        });
                    }
                    return Unit.INSTANCE;
                }));
    }

    private static String newKey() {
        // Example: a UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123E4567E89B12D3A456426614174000, 32 characters. Locale.US keeps the upper-casing
        // independent of the device locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    private void storePlayer(Context context, JSONObject data, String deviceKey) throws JSONException {
        JSONObject player = data.getJSONObject("player");
        String playerID = player.getString("playerId");
        Map<String, String> channels = new HashMap<>();
        for (Iterator<String> keys = player.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Example: a player object holding playerId, deviceKey, aKey "x" and bKey "" keeps
            // only aKey=x as a connected channel.
            if (key.contains("Key") && !key.equals("deviceKey") && !TextUtils.isEmpty(player.optString(key))) {
                channels.put(key, player.getString(key));
            }
        }
        Map<String, Object> values = new HashMap<>();
        // A change of player clears the stored world so a world chosen by the previous player is
        // not carried over.
        if (!playerID.equals(getPlayerID())) {
            values.put("worldID", null);
        }
        values.put("playerID", playerID);
        values.put("deviceKey", deviceKey);
        values.put("gameToken", data.getString("accessToken"));
        // Missing region or joinedCountryCode is stored as null rather than failing the sign-in.
        values.put("region", player.optString("gameRegion", null));
        values.put("joinedCountryCode", player.optString("joinedCountryCode", null));
        values.put("cipherKeyList", data.optJSONArray("cipherKeyList"));
        values.put("connectedChannelsByAuthServer", channels);
        AuthDataManager.set(context, values);
    }

    public void connectToChannel(String channelName, Session.ConnectToChannelListener listener) {
        Session.ConnectToChannelListener l = listener != null ? listener : (r, list) -> Log.i(TAG, "connectToChannel : " + r);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        // An unknown channel is reported before the sign-in check. The cast on the null list below
        // picks the onConnect overload.
        Result error = channel == null ? new Result(65538, "Unknown channel : " + channelName) : checkSigned();
        if (error != null) {
            l.onConnect(error, (List<Session.ChannelConnectOption>) null);
            return;
        }
        channel.signIn(l);
    }

    /** Cancel forgets the channel account here; Load moves to the player who owns it; Create makes a new player for it. */
    public void selectChannelConnectOption(Session.ChannelConnectOption option, Session.SelectChannelConnectOptionListener listener) {
        Session.SelectChannelConnectOptionListener l = listener != null ? listener : r -> Log.i(TAG, "selectChannelConnectOption : " + r);
        IChannel channel = option == null ? null : ChannelManager.getInstance().getChannel(option.getChannelName());
        Result error = channel == null ? new Result(65538, "Unknown channel connect option") : checkSigned();
        if (error != null) {
            l.onSelect(error);
            return;
        }
        Context context = context();
        Map<String, Object> values = new HashMap<>();
        // Load links the channel from the current player to the option's player, then signs in as
        // that player without automatic channel sign-in. Create clears the stored keys so signIn
        // makes a new player, then links the channel to it. Any other type signs the channel out
        // and always reports success, whatever the sign-out result.
        switch (option.getType()) {
            case LoadChannelConnection:
                channel.setChannel(getPlayerID(), option.getPlayerID(), getGameToken(), (r, list) -> {
                    if (!r.isSuccess()) {
                        l.onSelect(r);
                        return;
                    }
                    signIn(signInResult -> {
                        if (signInResult.isSuccess()) {
                            AuthDataManager.sendSessionEvent(1);
                        }
                        l.onSelect(signInResult);
                    }, false, option.getPlayerID());
                });
                break;
            case CreateChannelConnection:
                // With both keys cleared, signIn falls back to newKey for each; the old game token
                // stays stored until storePlayer replaces it.
                values.put("playerID", null);
                values.put("deviceKey", null);
                AuthDataManager.set(context, values);
                signIn(signInResult -> {
                    if (!signInResult.isSuccess()) {
                        l.onSelect(signInResult);
                        return;
                    }
                    // After the new sign-in, getPlayerID returns the new player, so the channel is
                    // linked with that player as both the source and the target.
                    channel.setChannel(getPlayerID(), getPlayerID(), getGameToken(), (r, list) -> {
                        if (r.isSuccess()) {
                            AuthDataManager.addConnectedChannelsByAuthServer(context, channel.getIdKey(), option.getChannelID());
                            AuthDataManager.sendSessionEvent(2);
                        }
                        l.onSelect(r);
                    });
                }, false, null);
                break;
            default:
                channel.signOut(r -> l.onSelect(new Result(0, "Success")));
                break;
        }
    }

    public void disconnectFromChannel(String channelName, Session.DisconnectFromChannelListener listener) {
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            // Only the unknown-channel case checks the listener for null; otherwise the listener
            // is passed to signOut as it is.
            if (listener != null) {
                listener.onDisconnect(new Result(65538, "Unknown channel : " + channelName));
            }
            return;
        }
        channel.signOut(listener);
    }

    /**
     * Carries the stored player's credentials; the otp entry is added only when one is given.
     */
    private Map<String, String> otpParams(String otp) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("playerID", getPlayerID());
        params.put("deviceKey", getDeviceKey());
        params.put("gameToken", getGameToken());
        if (otp != null) {
            params.put("otp", otp);
        }
        return params;
    }

    public void issueOTP(Session.IssueOTPListener listener) {
        issueOTP(new HashMap<>(), listener);
    }

    /** settings: more fields of the request (the old API's otpLength, otpLifeCycle, otpHistoryPeriod). */
    public void issueOTP(Map<String, String> settings, Session.IssueOTPListener listener) {
        Session.IssueOTPListener l = listener != null ? listener : (r, otp, list) -> Log.i(TAG, "issueOTP : " + r);
        Result error = checkSigned();
        if (error != null) {
            l.onIssue(error, null, null);
            return;
        }
        Map<String, String> params = otpParams(null);
        // The settings are added after the base fields, so a settings key such as gameCode
        // replaces the stored value.
        params.putAll(settings);
        SessionNetwork.otp(PlatformDetails.getGatewayUrlAuth(), "issue", new HashMap<>(params), (result, reply) -> {
            Result r = serverError(result, reply);
            JSONObject data = reply.optJSONObject("resultData");
            if (r.isSuccess() && data != null) {
                // The otp and the history list are null when the reply lacks them.
                l.onIssue(r, data.optString("otp", null), toHistoryList(data.optJSONArray("otpAuthenticationHistoryList")));
            } else {
                l.onIssue(r.isSuccess() ? new Result(1048579, -201, "no resultData") : r, null, null);
            }
            return Unit.INSTANCE;
        });
    }

    private static Session.RestrictOTPInput restrict(JSONObject data) {
        // Gives null when there is no resultData or it lacks restrictOTPInput.
        JSONObject restrict = data == null ? null : data.optJSONObject("restrictOTPInput");
        return restrict == null ? null : new Session.RestrictOTPInput(restrict);
    }

    public void requestOTPInfo(String otp, Session.RequestOTPInfoListener listener) {
        Session.RequestOTPInfoListener l = listener != null ? listener : (r, info, restrict) -> Log.i(TAG, "requestOTPInfo : " + r);
        Result error = TextUtils.isEmpty(otp) ? new Result(65538, "otp is empty") : checkSigned();
        if (error != null) {
            l.onReceived(error, null, null);
            return;
        }
        SessionNetwork.otp(PlatformDetails.getGatewayUrlAuth(), "info", new HashMap<>(otpParams(otp)), (result, reply) -> {
            Result r = serverError(result, reply);
            JSONObject data = reply.optJSONObject("resultData");
            JSONObject info = data == null ? null : data.optJSONObject("otpInfo");
            // The OTP info is given only on success, but the input restriction is passed on both
            // success and failure, so a rejected OTP still reports it.
            l.onReceived(r, r.isSuccess() && info != null ? new Session.OTPInfo(info) : null, restrict(data));
            return Unit.INSTANCE;
        });
    }

    /** A right OTP moves this device to the OTP's player (signed in again); a wrong one is counted by the server. */
    public void copyPlayerIDWithOTP(String otp, Session.CopyPlayerIDWithOTPListener listener) {
        Session.CopyPlayerIDWithOTPListener l = listener != null ? listener : (r, restrict) -> Log.i(TAG, "copyPlayerIDWithOTP : " + r);
        Result error = TextUtils.isEmpty(otp) ? new Result(65538, "otp is empty") : checkSigned();
        if (error != null) {
            l.onCopy(error, null);
            return;
        }
        SessionNetwork.otp(PlatformDetails.getGatewayUrlAuth(), "copy", new HashMap<>(otpParams(otp)), (result, reply) -> {
            Result r = serverError(result, reply);
            JSONObject data = reply.optJSONObject("resultData");
            String playerID = data == null ? null : data.optString("playerId", null);
            // A successful reply without playerId is treated as a failure with detail code -201.
            if (!r.isSuccess() || playerID == null) {
                l.onCopy(r.isSuccess() ? new Result(1048579, -201, "no playerId") : r, restrict(data));
                return Unit.INSTANCE;
            }
            // Signs in as the OTP's player with this device's stored key and without automatic
            // channel sign-in; the restriction is not reported after this point.
            signIn(signInResult -> {
                if (signInResult.isSuccess()) {
                    AuthDataManager.sendSessionEvent(1);
                }
                l.onCopy(signInResult, null);
            }, false, playerID);
            return Unit.INSTANCE;
        });
    }

    /** Signs out of every channel and forgets the player and device key; the next signIn makes a new player. */
    public void resetSession() {
        ChannelManager.getInstance().signOutAll();
        Map<String, Object> values = new HashMap<>();
        // Every key signIn and storePlayer write is set to null, so the next signIn falls back to
        // newKey for both the player and the device.
        for (String key : new String[]{"playerID", "deviceKey", "gameToken", "region", "joinedCountryCode", "cipherKeyList", "connectedChannelsByAuthServer", "worldID"}) {
            values.put(key, null);
        }
        AuthDataManager.set(context(), values);
        // Any state ordered after INITIALIZED drops to INITIALIZED; NONE and INITIALIZING are left
        // as they are.
        if (status.compare(SessionStatus.INITIALIZED) > 0) {
            status = SessionStatus.INITIALIZED;
        }
    }

    public Cipher getCipherData(CipherType type) {
        JSONArray list = AuthDataManager.getCipherKeyList(context());
        // Returns the first entry whose cipherType equals the enum constant's name exactly. It
        // gives null when no list is stored or no entry matches; a missing key or vector field
        // becomes null in the Cipher.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject cipher = list.optJSONObject(i);
            if (cipher != null && type.name().equals(cipher.optString("cipherType"))) {
                return new Cipher(type, cipher.optString("secretKey", null), cipher.optString("aesInitialVector", null));
            }
        }
        return null;
    }

    public String getChannelID(String channelName) {
        // A null name gives null without looking up stored channel data.
        return channelName == null ? null : ChannelDataManager.getConnectedChannelID(context(), channelName);
    }

    public String getConnectedChannelsByAuthServer() {
        Map<String, String> channels = AuthDataManager.getConnectedChannelsByAuthServer(context());
        // The map is returned as a JSON object string, or null when no channel map is stored.
        return channels == null ? null : new JSONObject(channels).toString();
    }
}
