/*
 * Keeps the registered channel plug-ins in registration order and fans lifecycle events, auto
 * sign-in and sign-out out to them. Once a channel has an account ID, requestPlayerInfoByChannelID
 * asks the auth gateway which player holds it and then records the link, has the channel link it,
 * or offers options back through Session.ConnectToChannelListener. Linked accounts are recorded in
 * AuthDataManager under the channel's id key.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * The login-channel plug-ins by name (PluginManager.registerPlugins() adds each with addChannel), and the lookup of
 * who owns a channel account on the auth server.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();
    private static final ChannelManager instance = new ChannelManager();
    /**
     * LinkedHashMap keeps registration order, which getChannelKeys, all() and so every fan-out
     * follow; a second channel with the same name replaces the first.
     */
    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    public synchronized void addChannel(IChannel channel) {
        // An incomplete configuration is only logged; the channel is still initialized and
        // registered.
        if (!channel.checkConfiguration()) {
            Log.w(TAG, channel.getName() + " channel configuration is not complete");
        }
        channel.initialize();
        channel.print();
        channels.put(channel.getName(), channel);
    }

    public synchronized Set<String> getChannelKeys() {
        return new LinkedHashSet<>(channels.keySet());
    }

    public synchronized IChannel getChannel(String channelName) {
        return channelName == null ? null : channels.get(channelName);
    }

    /**
     * Snapshot taken under the lock, so channel callbacks run unlocked and may call back into this
     * manager.
     */
    private synchronized List<IChannel> all() {
        return new ArrayList<>(channels.values());
    }

    /**
     * Asks the auth server who owns the channel account. The current player's own account, or one nobody owns
     * (linked here), connects at once; another player's account gives Load, a second account of a channel the player
     * already has gives Create, each with Cancel when the channel offers it.
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelID, final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        final SessionImpl session = SessionImpl.getInstance();
        final String playerID = session.getPlayerID();
        final String gameToken = session.getGameToken();
        if (channel == null) {
            // Each listener call passes a cast null so the abstract onConnect overload is chosen
            // over the two defaults.
            listener.onConnect(new Result(65538, "Unknown channel : " + channelName), (List<Session.ChannelConnectOption>) null);
            return;
        }
        // The lookup needs a signed-in session with both a player ID and a game token.
        if (session.getStatus() != SessionStatus.SIGNED || playerID == null || gameToken == null) {
            listener.onConnect(new Result(SessionImpl.NOT_READY, "Session is not signed in, Please call Session.signIn()"), (List<Session.ChannelConnectOption>) null);
            return;
        }
        ChannelNetwork.getChannel(PlatformDetails.getGatewayUrlAuth(), ConfigurationImpl.getInstance().getGameCode(), playerID, gameToken,
                Integer.parseInt(channel.getCode()), channelID, (result, reply) -> {
                    // A reply without errorCode reads as -1 and ends in the serverError branch.
                    int errorCode = reply.optInt("errorCode", -1);
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    Map<String, String> connected = AuthDataManager.getConnectedChannelsByAuthServer(context);
                    // The ID this device last stored for the channel's id key, used to tell a
                    // second account of the same channel from a first link.
                    String linkedID = connected == null ? null : connected.get(channel.getIdKey());
                    if (errorCode == 0) {
                        JSONObject data = reply.optJSONObject("resultData");
                        String owner = data == null ? null : data.optString("playerId", null);
                        // A missing resultData or playerId makes owner null, which never equals
                        // playerID, so the Load option is then offered with a null player.
                        if (playerID.equals(owner)) {
                            AuthDataManager.addConnectedChannelsByAuthServer(context, channel.getIdKey(), channelID);
                            listener.onConnect(new Result(0, "Success"), (List<Session.ChannelConnectOption>) null);
                        } else {
                            listener.onConnect(new Result(0, "Success"), options(channel, Session.ChannelConnectOptionType.LoadChannelConnection,
                                    owner, channelID, data == null ? null : data.optString("gameRegion", null)));
                        }
                    } else if (errorCode == 404 && linkedID != null && !linkedID.equals(channelID)) {
                        // Stored ID "A", requested ID "B", server 404: the player already has
                        // another account of this channel, so Create is offered.
                        listener.onConnect(new Result(0, "Success"), options(channel, Session.ChannelConnectOptionType.CreateChannelConnection, null, channelID, null));
                    } else if (errorCode == 404) {
                        // An unowned account with no conflicting link is linked to the current
                        // player by the channel, and only on success is the ID stored and session
                        // event 4 sent.
                        channel.setChannel(playerID, playerID, gameToken, (setResult, list) -> {
                            if (setResult.isSuccess()) {
                                AuthDataManager.addConnectedChannelsByAuthServer(context, channel.getIdKey(), channelID);
                                AuthDataManager.sendSessionEvent(4);
                            }
                            listener.onConnect(setResult, (List<Session.ChannelConnectOption>) null);
                        });
                    } else {
                        // Any other error code becomes a failure Result built from the server
                        // reply.
                        listener.onConnect(SessionImpl.serverError(result, reply), (List<Session.ChannelConnectOption>) null);
                    }
                    return Unit.INSTANCE;
                });
    }

    /**
     * The chosen option always comes first; a Cancel follows only when the channel offers one,
     * carrying the channel ID but no player or region.
     */
    private static List<Session.ChannelConnectOption> options(IChannel channel, Session.ChannelConnectOptionType type, String playerID, String channelID, String region) {
        List<Session.ChannelConnectOption> list = new ArrayList<>();
        list.add(new Session.ChannelConnectOption(type, playerID, channel.getName(), channelID, region));
        if (channel.provideCancelOption()) {
            list.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, null, channel.getName(), channelID, null));
        }
        return list;
    }

    /** Silent sign-in of every channel that this device connected before. */
    public void autoSignIn(Session.ChannelSignInListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        for (IChannel channel : all()) {
            // Only channels with an ID stored by ChannelDataManager on this device are tried, and
            // each gets the same listener.
            if (ChannelDataManager.getConnectedChannelID(context, channel.getName()) != null) {
                channel.autoSignIn(listener);
            }
        }
    }

    public void signOutAll() {
        // Each channel is signed out with no listener passed.
        for (IChannel channel : all()) channel.signOut(null);
    }

    /**
     * Lifecycle calls reach the channels in registration order through the snapshot.
     */
    public void onResume() { for (IChannel c : all()) c.onResume(); }
    public void onPause() { for (IChannel c : all()) c.onPause(); }
    public void onStop() { for (IChannel c : all()) c.onStop(); }
    public void onDestroy() { for (IChannel c : all()) c.onDestroy(); }
    public void onConfigurationChanged(Configuration newConfig) { for (IChannel c : all()) c.onConfigurationChanged(newConfig); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { for (IChannel c : all()) c.onActivityResult(requestCode, resultCode, data); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { for (IChannel c : all()) c.onRequestPermissionsResult(requestCode, permissions, grantResults); }
}
