/*
 * Exposes static entry points that forward session, channel, OTP, world and cipher requests to the
 * Session singleton and pass results back through NMGUnityPlayer.sendMessage. The two
 * createSession overloads record the gameObject name with NMGUnityPlayer and call
 * Session.createSession; the other methods use Session.getInstance(). Most asynchronous methods
 * treat handlerNum 0 as passing a null listener; any other value registers a listener that packs
 * the Result and any extra data into an NMGMessage built with that number. Channels cross the
 * boundary as integer codes and are translated to and from names through ChannelManager, while
 * option and cipher types come from small switch helpers.
 */
package com.zalvovan.unity;

import android.util.Log;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGSessionUnity {
    private static final String TAG = NMGSessionUnity.class.getSimpleName();

    /**
     * Synchronous overload: returns Session.createSession's boolean directly and sends no message.
     * It logs through android.util.Log, while the later methods call com.zalvovan.Log by its full
     * name to avoid the import clash.
     */
    public static boolean nmg_session_createSession(String gameObject) {
        Log.d(TAG, "nmg_session_createSession");
        NMGUnityPlayer.setGameObject(gameObject);
        return Session.createSession(NMGUnityPlayer.getCurrentActivity());
    }

    /**
     * Asynchronous overload: always registers a listener, even when handlerNum is 0, and sends the
     * Result with handlerNum.
     */
    public static void nmg_session_createSession(String gameObject, final int handlerNum) {
        Log.d(TAG, "nmg_session_createSession (handlerNum: " + handlerNum+ ")");
        NMGUnityPlayer.setGameObject(gameObject);
        Session.createSession(NMGUnityPlayer.getCurrentActivity(), new Session.CreateSessionListener() {
            @Override
            public void onComplete(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * Sets a listener instead of answering a single request. handlerNum 0 clears it; otherwise
     * each sign-in Session reports through it produces a message carrying this handlerNum and the
     * channel's integer code.
     */
    public static void nmg_session_setChannelSignIn(final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_setChannelSignIn");
        if (handlerNum == 0) {
            Session.getInstance().setChannelSignInListener(null);
        } else {
            Session.getInstance().setChannelSignInListener(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    // getChannelCode parses the channel's code string, so a non-numeric code makes
                    // Integer.parseInt throw inside the callback and no message is sent.
                    message.put("channelCode", getChannelCode(channelName));
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_signIn(final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_signIn");
        if (handlerNum == 0) {
            Session.getInstance().signIn(null);
        } else {
            Session.getInstance().signIn(new Session.SignInListener() {
                @Override
                public void onSignIn(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * The channel name is resolved on the calling thread, then connectToChannel goes through
     * runOnUiThread, which runs at once if already on the UI thread and is posted to it otherwise.
     * A channelCode with no match yields a null name that is still passed on.
     */
    public static void nmg_session_connectToChannel(int channelCode, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_connectToChannel (channelCode: " + channelCode + ")");
        final String channelName = getChannelName(channelCode);
        if (handlerNum == 0) {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session.getInstance().connectToChannel(channelName, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session.getInstance().connectToChannel(channelName, new Session.ConnectToChannelListener() {
                        @Override
                        public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                            NMGMessage message = new NMGMessage(handlerNum, result);
                            // A null option list from Session stays null in the message rather
                            // than becoming an empty list, so the receiver can tell the two apart.
                            List<Map<String, Object>> channelConnectOptionList = null;
                            if (list != null) {
                                channelConnectOptionList = new ArrayList<>();
                                for (Session.ChannelConnectOption option : list) {
                                    Map<String, Object> channelConnectOption = new HashMap<>();
                                    // Each option is flattened to a map: type is sent as the
                                    // enum's getValue(), and the channel name is turned back into
                                    // its integer code.
                                    channelConnectOption.put("type", option.getType().getValue());
                                    channelConnectOption.put("playerId", option.getPlayerID());
                                    channelConnectOption.put("channelCode", getChannelCode(option.getChannelName()));
                                    channelConnectOption.put("channelId", option.getChannelID());
                                    channelConnectOption.put("region", option.getRegion());
                                    channelConnectOptionList.add(channelConnectOption);
                                }
                            }
                            message.put("channelConnectOptionList", channelConnectOptionList);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds a ChannelConnectOption from the same fields connectToChannel sends out, translating
     * type and channelCode back. An unknown type becomes Cancel and an unknown channelCode becomes
     * a null channel name.
     */
    public static void nmg_session_selectChannelConnectOption(int type, int channelCode, String playerId, String channelId, String region, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_selectChannelConnectOption(type: " + type + ", channelCode: " + channelCode + ", playerId: " + playerId + ", channelId: " + channelId + ", region: " + region + ")");
        Session.ChannelConnectOptionType channelConnectOptionType = getChannelConnectOptionType(type);
        Session.ChannelConnectOption channelConnectOption = new Session.ChannelConnectOption(channelConnectOptionType, playerId, getChannelName(channelCode), channelId, region);
        if (handlerNum == 0) {
            Session.getInstance().selectChannelConnectOption(channelConnectOption, null);
        } else {
            Session.getInstance().selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * Unlike connectToChannel, this calls Session directly on the calling thread with no hop to
     * the UI thread.
     */
    public static void nmg_session_disconnectFromChannel(int channelCode, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_disconnectFromChannel (channelCode: " + channelCode + ")");
        if (handlerNum == 0) {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), null);
        } else {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * Sends the otp and the authentication history, with each entry flattened to gameCode,
     * playerId and creationDate; a null list stays null in the message.
     */
    public static void nmg_session_issueOTP(final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_issueOTP");
        if (handlerNum == 0) {
            Session.getInstance().issueOTP(null);
        } else {
            Session.getInstance().issueOTP(new Session.IssueOTPListener() {
                @Override
                public void onIssue(Result result, String otp, List<Session.OTPAuthenticationHistory> list) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("otp", otp);

                    List<Map<String, Object>> otpAuthenticationHistory = null;
                    if (list != null) {
                        otpAuthenticationHistory = new ArrayList<>();
                        for (Session.OTPAuthenticationHistory history : list) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("gameCode", history.getGameCode());
                            map.put("playerId", history.getPlayerID());
                            map.put("creationDate", history.getCreationDate());
                            otpAuthenticationHistory.add(map);
                        }
                    }

                    message.put("otpAuthenticationHistoryList", otpAuthenticationHistory);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Builds two independent parts: otpInfo with its nested history list, and restrictOTPInput
     * with failCount and retryDateTime. Each part is null in the message when Session passes null,
     * so a reply may carry either, both or neither.
     */
    public static void nmg_session_requestOTPInfo(String otp, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_requestOTPInfo");
        if (handlerNum == 0) {
            Session.getInstance().requestOTPInfo(otp, null);
        } else {
            Session.getInstance().requestOTPInfo(otp, new Session.RequestOTPInfoListener() {
                @Override
                public void onReceived(Result result, Session.OTPInfo otpInfo, Session.RestrictOTPInput restrictOTPInput) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> data = null;
                    if (otpInfo != null) {
                        data = new HashMap<>();

                        data.put("otp", otpInfo.getOTP());
                        data.put("playerId", otpInfo.getPlayerID());
                        data.put("region", otpInfo.getRegion());

                        List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList = otpInfo.getOTPAuthenticationHistoryList();
                        List<Map<String, Object>> otpAuthenticationHistory = null;
                        if (otpAuthenticationHistoryList != null) {
                            otpAuthenticationHistory = new ArrayList<>();
                            for (Session.OTPAuthenticationHistory history : otpAuthenticationHistoryList) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("gameCode", history.getGameCode());
                                map.put("playerId", history.getPlayerID());
                                map.put("creationDate", history.getCreationDate());
                                otpAuthenticationHistory.add(map);
                            }
                        }

                        data.put("otpAuthenticationHistoryList", otpAuthenticationHistory);
                    }
                    message.put("otpInfo", data);

                    Map<String, Object> restrictData = null;
                    if (restrictOTPInput != null) {
                        restrictData = new HashMap<>();
                        restrictData.put("failCount", restrictOTPInput.getFailCount());
                        restrictData.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", restrictData);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Only restrictOTPInput is added beyond the Result, and it is null whenever Session passes
     * null.
     */
    public static void nmg_session_copyPlayerIdWithOTP(String otp, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_copyPlayerIdWithOTP");
        if (handlerNum == 0) {
            Session.getInstance().copyPlayerIDWithOTP(otp, null);
        } else {
            Session.getInstance().copyPlayerIDWithOTP(otp, new Session.CopyPlayerIDWithOTPListener() {
                @Override
                public void onCopy(Result result, Session.RestrictOTPInput restrictOTPInput) {
                    NMGMessage message = new NMGMessage(handlerNum, result);

                    Map<String, Object> data = null;
                    if (restrictOTPInput != null) {
                        data = new HashMap<>();
                        data.put("failCount", restrictOTPInput.getFailCount());
                        data.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", data);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_resetSession() {
        com.zalvovan.Log.i(TAG, "nmg_session_resetSession");
        Session.getInstance().resetSession();
    }

    public static String nmg_session_getPlayerId() {
        com.zalvovan.Log.i(TAG, "nmg_session_getPlayerId");
        return Session.getInstance().getPlayerID();
    }

    public static String nmg_session_getGameToken() {
        com.zalvovan.Log.i(TAG, "nmg_session_getGameToken");
        return Session.getInstance().getGameToken();
    }

    /**
     * Returns a JSON string with cipherTypeNum, secretKey and aesInitialVector, or null when
     * Session returns no cipher for the type. cipherTypeNum is echoed as given, not as mapped: 7
     * looks up RC4_40, yet the JSON still says 7.
     */
    public static String nmg_session_getCipherData(int cipherTypeNum) {
        com.zalvovan.Log.i(TAG, "nmg_session_getCipherData (cipherTypeNum: " + cipherTypeNum +")");

        CipherType cipherType = getCipherType(cipherTypeNum);
        Cipher cipher = Session.getInstance().getCipherData(cipherType);
        if (cipher != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("cipherTypeNum", cipherTypeNum);
                data.put("secretKey", cipher.getSecretKey());
                data.put("aesInitialVector", cipher.getAESInitialVector());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data.toString();
        }
        return null;
    }

    /**
     * A channelCode with no matching channel gives a null name, which is still passed to
     * getChannelID.
     */
    public static String nmg_session_getChannelId(int channelCode) {
        com.zalvovan.Log.i(TAG, "nmg_session_getChannelId (channelCode: " + channelCode +")");
        return Session.getInstance().getChannelID(getChannelName(channelCode));
    }

    public static String nmg_session_getCountryCode() {
        com.zalvovan.Log.i(TAG, "nmg_session_getCountryCode");
        return Session.getInstance().getCountryCode();
    }

    public static String nmg_session_getJoinedCountryCode() {
        com.zalvovan.Log.i(TAG, "nmg_session_joinedCountryCode");
        return Session.getInstance().getJoinedCountryCode();
    }

    public static String nmg_session_getIPAddress() {
        com.zalvovan.Log.i(TAG, "nmg_session_getIpAddress");
        return Session.getInstance().getIPAddress();
    }

    public static String nmg_session_getRegion() {
        com.zalvovan.Log.i(TAG, "nmg_session_getRegion");
        return Session.getInstance().getRegion();
    }

    /**
     * The world id is handed to Session as is; getWorld and removeWorld below also delegate
     * straight to Session.
     */
    public static void nmg_session_setWorld(String worldId) {
        com.zalvovan.Log.i(TAG, "nmg_session_setWorld (worldId: " + worldId + ")");
        Session.getInstance().setWorld(worldId);
    }

    public static String nmg_session_getWorld() {
        com.zalvovan.Log.i(TAG, "nmg_session_getWorld");
        return Session.getInstance().getWorld();
    }

    public static void nmg_session_removeWorld() {
        com.zalvovan.Log.i(TAG, "nmg_session_removeWorld");
        Session.getInstance().removeWorld();
    }

    /**
     * Returns Session's string unchanged; it is not parsed or converted to channel codes here.
     */
    public static String nmg_session_getConnectedChannelsByAuthServer() {
        com.zalvovan.Log.i(TAG, "nmg_session_getConnectedChannelsByAuthServer");
        return Session.getInstance().getConnectedChannelsByAuthServer();
    }

    /**
     * Searches every channel key ChannelManager holds, parsing each channel's code as an integer,
     * and returns the first name whose code equals channelCode, or null with no match. For
     * example, with keys whose codes are "1" and "3", channelCode 3 returns the second key. A
     * non-numeric code on any channel checked before the match throws NumberFormatException.
     */
    private static String getChannelName(int channelCode) {
        for (String channelName : ChannelManager.getInstance().getChannelKeys()) {
            int code = Integer.parseInt(ChannelManager.getInstance().getChannel(channelName).getCode());
            if (channelCode == code) {
                return channelName;
            }
        }

        return null;
    }

    /**
     * Reverse of getChannelName for one channel: it parses that channel's code string, so "3"
     * gives 3.
     */
    private static int getChannelCode(String channelName) {
        return Integer.parseInt(ChannelManager.getInstance().getChannel(channelName).getCode());
    }

    /**
     * 0 maps to Cancel, 2 to LoadChannelConnection and 3 to CreateChannelConnection; 1 and every
     * other value fall to the default and also give Cancel.
     */
    private static Session.ChannelConnectOptionType getChannelConnectOptionType(int typeNum) {
        Session.ChannelConnectOptionType type = Session.ChannelConnectOptionType.Cancel;
        switch (typeNum) {
            case 0:
                type = Session.ChannelConnectOptionType.Cancel;
                break;
            case 2:
                type = Session.ChannelConnectOptionType.LoadChannelConnection;
                break;
            case 3:
                type = Session.ChannelConnectOptionType.CreateChannelConnection;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * 0 gives RC4_40 and 1 gives AES_128_CBC; any other number keeps the initial RC4_40.
     */
    private static CipherType getCipherType(int cipherTypeNum) {
        CipherType cipherType = CipherType.RC4_40;
        switch (cipherTypeNum) {
            case 0:
                cipherType = CipherType.RC4_40;
                break;
            case 1:
                cipherType = CipherType.AES_128_CBC;
                break;
            default:
                break;
        }

        return cipherType;
    }
}
