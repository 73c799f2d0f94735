/*
 * Bridges Unity scripts to the SDK classes of this package. The Unity side calls the static nm_*
 * methods, which either return a plain value at once or start an asynchronous call. In the
 * asynchronous case the listener packs the result into one string and sends it with
 * UnityPlayer.UnitySendMessage to the GameObject named in _cbGameObject, under a method named
 * after the entry point plus "_callback". Payloads are built with the add*Value helpers: every
 * field ends in "$", and strings carry a length prefix. Enums cross as ints through the mapping
 * helpers, where unknown numbers fall back to a default. nm_session_createSession must run before
 * the session entry points, since it names the callback object and creates the session they fetch
 * with Session.getInstance().
 */
package net.zalvovan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle overrides below only run when this class is the activity actually launched. The
 * static nm_* methods need no instance and reach the activity through UnityPlayer.currentActivity.
 */
public class NMUnityPlayerActivity extends UnityPlayerActivity {
	/**
	 * Tag for every log line this class writes, whether through net.zalvovan.Log or
	 * android.util.Log.
	 */
	private static final String TAG = "Zalvovan UnityPlugin Android";
	/**
	 * Version string of this bridge, written to the log on each onCreate. It is separate from the
	 * value nm_configuration_getSDKVersion returns.
	 */
	private static final String NMUnityPlayerActivity_VERSION = "3.9.3";
	
	private static Handler shandler = null;
	/**
	 * Becomes true the first time nm_session_createSession runs, and nothing in this class sets it
	 * back. onResume forwards to the session only when it is set. onPause, onStop, onDestroy and
	 * the other callbacks forward whenever Session.getInstance() is non-null.
	 */
	private static boolean isCalledCreateSession = false;

	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call in this class;
	 * nm_session_createSession assigns it. Listeners read this static field when they fire, not
	 * when they are created. A later createSession call with another name therefore redirects
	 * replies to requests that are still pending as well.
	 */
	static String _cbGameObject = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass runs first, so the Unity player is set up before anything below reads
		// UnityPlayer.currentActivity.
		super.onCreate(savedInstanceState);
		
		// android.util.Log is written in full here because the simple name Log in this package
		// resolves to net.zalvovan.Log. Every other logging call in this class goes through that
		// package class.
		android.util.Log.i(TAG, "NMUnityPlayerActivity Version : " + NMUnityPlayerActivity_VERSION);
		// Clears the window's background drawable, so the window paints nothing of its own behind
		// the Unity content.
		getWindow().setBackgroundDrawable(null);
		
		if(shandler == null) {
			shandler = new Handler();
		}
		
		// Gives the activity to this package's Configuration, named in full because Android's
		// Configuration type is also used further down. Most Configuration accessors lower in the
		// file repeat this call themselves, so they do not rely on this line having run.
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Skipped until the Unity side has called nm_session_createSession, even if a Session
		// instance already exists. The session's onResume runs before super.onResume, so it sees
		// the resume ahead of Unity's own handling.
		if(isCalledCreateSession) {
			Session session = net.zalvovan.Session.getInstance();
			if(session != null) {
				session.onResume();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		// As in the other lifecycle overrides, the session is told before the superclass, and it
		// is skipped when Session.getInstance() returns null.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		// The session hears about the stop before the Unity activity handles it in super.onStop.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The session's onDestroy runs before the Unity activity tears itself down in
		// super.onDestroy.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		// Passes the new Android configuration through unchanged. The parameter is Android's
		// Configuration type, not this package's class of the same simple name.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Permission results go to the session for every request code and then to the superclass.
		// A code the session does not handle still reaches Unity's own handling.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		// Every activity result is offered to the session first, whatever the request and result
		// codes, and the superclass receives it afterwards as well.
		Session session = net.zalvovan.Session.getInstance();
		if(session != null) {
			session.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each add*Value helper appends one field followed by a "$" terminator and returns the same
	 * builder, so calls can be chained. Numbers use Java's default text form: byte -3 becomes
	 * "-3$".
	 */
	public static StringBuilder addByteValue(StringBuilder sb, byte v) {
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	/**
	 * Every callback payload in this class starts with its handler number written this way.
	 * Handler 7 gives "7$", which lets the Unity side match a reply to the call that carried that
	 * number.
	 */
	public static StringBuilder addIntValue(StringBuilder sb, int v) {
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	/**
	 * Used for profile timestamps; a long such as 1234567890123 is written in full as
	 * "1234567890123$", with no narrowing.
	 */
	public static StringBuilder addLongValue(StringBuilder sb, long v) {
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	/**
	 * Float text follows Float.toString, so 2.5f becomes "2.5$" and the zero used for a missing
	 * profile becomes "0.0$".
	 */
	public static StringBuilder addFloatVallue(StringBuilder sb, float v) {
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	public static StringBuilder addDoubleValue(StringBuilder sb, double v) {
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	/**
	 * Writes a length field, then the text, each ended by "$": "a$b" becomes "3$a$b$". A reader
	 * that takes the count first consumes exactly three characters, so the "$" inside the text
	 * does not split the field. Null is written exactly like the empty string, "0$$", so the
	 * receiver cannot tell the two apart.
	 */
	public static StringBuilder addStringValue(StringBuilder sb, String v) {
		if(v == null) {
			v = "";
		}
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane adds 2 to this count, not 1.
		sb.append(v.length());
		sb.append("$");
		sb.append(v);
		sb.append("$");
		return sb;
	}
	
	public static StringBuilder addBooleanValue(StringBuilder sb, boolean v) {
		// Writes the words "true$" or "false$", not 1 or 0, so readers must compare against those
		// literal words.
		sb.append((v == true) ? "true" : "false");
		sb.append("$");
		return sb;
	}
	
	/**
	 * A Result becomes five fields: domain length, domain, code, message length, message. For
	 * domain "D", code 3 and message "ok" the output is "1$D$3$2$ok$".
	 */
	public static StringBuilder addResultValue(StringBuilder sb, Result v) {
		// A missing Result is replaced so that the receiver still finds all five fields in place
		// and later fields stay aligned.
		if(v == null) {
			v = new Result(65537, "Unknown");
		}
		String domain = v.getDomain();
		if(domain == null) {
			domain = "";
		}
		int code = v.getCode();
		String message = v.getMessage();
		if(message == null) {
			message = "";
		}
		sb.append(domain.length());
		sb.append("$");
		sb.append(domain);
		sb.append("$");
		sb.append(code);
		sb.append("$");
		sb.append(message.length());
		sb.append("$");
		sb.append(message);
		sb.append("$");
		return sb;
	}
	
	/**
	 * Channel to wire number. The numbers are not contiguous: 3, 4 and 8 are unused. Any channel
	 * not listed here, including null, maps to 0, the same number as EveryZalvovan.
	 */
	public static int getChannelNumber(Channel channel) {
		int channelNum = 0;
		if(channel == Channel.EveryZalvovan) {
			channelNum = 0;
		} else if(channel == Channel.Facebook) {
			channelNum = 1;
		} else if(channel == Channel.Kakao) {
			channelNum = 2;
		} else if(channel == Channel.GooglePlus) {
			channelNum = 5;
		} else if(channel == Channel.AppleGameCenter) {
			channelNum = 6;
		} else if(channel == Channel.Naver) {
			channelNum = 7;
		} else if(channel == Channel.QQ) {
			channelNum = 9;
		} else if(channel == Channel.WeChat) {
			channelNum = 10;
		} else if(channel == Channel.CO) {
			channelNum = 11;
		}
		
		return channelNum;
	}
	
	/**
	 * The inverse of getChannelNumber. Any number outside the listed set, e.g. 3, 4, 8 or a
	 * negative, silently becomes EveryZalvovan instead of failing. A round trip is exact only for
	 * the listed channels.
	 */
	public static Channel getChannel(int channelNum) {
		Channel channel = net.zalvovan.Channel.EveryZalvovan;
		if(channelNum == 0) {
			channel = Channel.EveryZalvovan;
		} else if(channelNum == 1) {
			channel = Channel.Facebook;
		} else if(channelNum == 2) {
			channel = Channel.Kakao;
		} else if(channelNum == 5) {
			channel = Channel.GooglePlus;
		} else if(channelNum == 6) {
			channel = Channel.AppleGameCenter;
		} else if(channelNum == 7) {
			channel = Channel.Naver;
		} else if(channelNum == 9) {
			channel = Channel.QQ;
		} else if(channelNum == 10) {
			channel = Channel.WeChat;
		} else if(channelNum == 11) {
			channel = Channel.CO;
		}
		
		return channel;
	}
	
	/**
	 * Maps 0, 1, 2 and 3 to Cancel, UpdateChannelConnection, LoadChannelConnection and
	 * CreateChannelConnection. Any other number, including a negative, yields Cancel. Outgoing
	 * sign-in payloads write getType().getValue() instead of reversing this table, so the two
	 * directions agree only as far as that getValue matches these numbers.
	 */
	public static Session.ChannelConnectOptionType getChannelConnectOptionType(int channelConnectOptionNum) {
		Session.ChannelConnectOptionType channelConnectOptionType = net.zalvovan.Session.ChannelConnectOptionType.Cancel;
		if(channelConnectOptionNum == 0) {
			channelConnectOptionType = Session.ChannelConnectOptionType.Cancel;
		} else if(channelConnectOptionNum == 1) {
			channelConnectOptionType = Session.ChannelConnectOptionType.UpdateChannelConnection;
		} else if(channelConnectOptionNum == 2) {
			channelConnectOptionType = Session.ChannelConnectOptionType.LoadChannelConnection;
		} else if(channelConnectOptionNum == 3) {
			channelConnectOptionType = Session.ChannelConnectOptionType.CreateChannelConnection;
		}
		
		return channelConnectOptionType;
	}
	
	/**
	 * 0 selects RC4_40 and 1 selects AES_128_CBC. Every other number also selects RC4_40, so a
	 * wrong number from Unity still produces a cipher type instead of an error.
	 */
	public static CipherType getCipherType(int cipherTypeNum) {
		CipherType cipherType = net.zalvovan.CipherType.RC4_40;
		if(cipherTypeNum == 0) {
			cipherType = CipherType.RC4_40;
		} else if(cipherTypeNum == 1) {
			cipherType = CipherType.AES_128_CBC;
		}
		
		return cipherType;
	}
	
	/**
	 * 1 is ON and 2 is OFF; 0 and every other number give NONE. Used for each of the three
	 * categories in nm_push_setAllowPushNotification and for the numbers read from the world JSON.
	 */
	public static net.zalvovan.Push.AllowPushNotification getAllowPushNotification(int pushNotificationNum) {
		net.zalvovan.Push.AllowPushNotification allowPushNotification = net.zalvovan.Push.AllowPushNotification.NONE;
		if(pushNotificationNum == 1) {
			allowPushNotification = net.zalvovan.Push.AllowPushNotification.ON;
		} else if(pushNotificationNum == 2) {
			allowPushNotification = net.zalvovan.Push.AllowPushNotification.OFF;
		}
		
		return allowPushNotification;
	}
	
	/**
	 * Reverse of getAllowPushNotification: ON gives 1, OFF gives 2, and NONE or null give 0.
	 * Values 0, 1 and 2 survive a round trip, while an input of 5 comes back as 0.
	 */
	public static int getAllowPushNotificationNum(net.zalvovan.Push.AllowPushNotification allowPushNotification) {
		int pushNotificationNum = 0;
		if(allowPushNotification == net.zalvovan.Push.AllowPushNotification.ON) {
			pushNotificationNum = 1;
		} else if(allowPushNotification == net.zalvovan.Push.AllowPushNotification.OFF) {
			pushNotificationNum = 2;
		}
		
		return pushNotificationNum;
	}
	
	////////////////////////////////// net.zalvovan.Session ///////////////////////////////
	public static boolean nm_session_createSession(String cbGameObject) {
		// Starts as failure; only the Session.createSession branch can leave it false.
		boolean result = false;
		
		// The callback target and the flag are set before any session check. They are updated even
		// when creation fails or a session already exists.
		_cbGameObject = cbGameObject;
		
		isCalledCreateSession = true;
		
		// A repeated call finds the existing instance and reports true without creating another,
		// so it is harmless to call again; only the callback object name changes.
		if(Session.getInstance() == null) {
			result = net.zalvovan.Session.createSession(UnityPlayer.currentActivity);
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	public static void nm_session_signIn(final int handlerNum) {
		Log.i(TAG, "nm_session_signIn");
		// Reply layout: handler, Result, option count, then five fields per option (type number,
		// player ID, channel number, channel ID, region). With handler 4, a Result with empty
		// domain and message and code 0, and no options, the string is "4$0$$0$0$$0$".
		net.zalvovan.Session.getInstance().signIn(new Session.SignInListener() {
			public void onSignIn(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// A null list and an empty list both produce a count of 0 with no option fields
				// after it.
				if(channelConnectOptionList != null) {
					addIntValue(res, channelConnectOptionList.size());
					for(Session.ChannelConnectOption channelConnectOption : channelConnectOptionList) {
						// Options are flattened field by field, not sent as JSON. The receiver
						// must read exactly five fields per counted option to stay aligned with
						// anything that follows.
						addIntValue(res, channelConnectOption.getType().getValue());
						addStringValue(res, channelConnectOption.getPlayerID());
						addIntValue(res, getChannelNumber(channelConnectOption.getChannel()));
						addStringValue(res, channelConnectOption.getChannelID());
						addStringValue(res, channelConnectOption.getRegion());
					}
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_session_signIn_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_signIn_callback", res.toString());
			}
		});
	}

	public static void nm_session_setChannelSignIn(final int handlerNum) {
		Log.i(TAG, "nm_session_setChannelSignIn");
		// Installs a listener on the session instead of starting a request. The handler number
		// captured here is echoed each time the listener fires. Payload: handler, Result and the
		// channel number from getChannelNumber.
		net.zalvovan.Session.getInstance().setChannelSignInListener(new Session.ChannelSignInListener() {
			public void onChannelSignIn(Result result, Channel channel) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				addIntValue(res, getChannelNumber(channel));
				
				Log.i(TAG, "nm_session_setChannelSignIn_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_setChannelSignIn_callback", res.toString());
			}
		});
	}
	
	public static void nm_session_connectToChannel(final int channel, final int handlerNum) {
		Log.i(TAG, "nm_session_connectToChannel");
		// Unlike the other entry points, this one hands the work to the activity's UI thread.
		// runOnUiThread runs it at once if the caller is already on that thread; otherwise it is
		// queued and this method returns before connectToChannel starts.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The int from Unity goes through getChannel, so an unlisted number such as 3
				// passes Channel.EveryZalvovan.
				net.zalvovan.Session.getInstance().connectToChannel(getChannel(channel), new Session.ConnectToChannelListener() {
					public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
						// Same layout as the sign-in reply: handler, Result, option count and five
						// flattened fields per option, with null and empty lists both giving count
						// 0.
						StringBuilder res = new StringBuilder();
						addIntValue(res, handlerNum);
						addResultValue(res, result);
						if(channelConnectOptionList != null) {
							addIntValue(res, channelConnectOptionList.size());
							for(Session.ChannelConnectOption channelConnectOption : channelConnectOptionList) {
								addIntValue(res, channelConnectOption.getType().getValue());
								addStringValue(res, channelConnectOption.getPlayerID());
								addIntValue(res, getChannelNumber(channelConnectOption.getChannel()));
								addStringValue(res, channelConnectOption.getChannelID());
								addStringValue(res, channelConnectOption.getRegion());
							}
						}
						else {
							addIntValue(res, 0);
						}
						
						Log.i(TAG, "nm_session_connectToChannel_callback : " + res.toString());
						UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_connectToChannel_callback", res.toString());
					}
				});
			}
		});
	}
	
	public static void nm_session_selectChannelConnectOption(int type, int channel, String playerID, String channelID, String region, final int handlerNum) {
		Log.i(TAG, "nm_session_selectChannelConnectOption");
		// Builds the option from the numbers C# sent. Unknown type or channel numbers fall back to
		// Cancel and EveryZalvovan rather than failing.
		Session.ChannelConnectOption channelConnectOption = new Session.ChannelConnectOption(
				getChannelConnectOptionType(type), playerID, getChannel(channel), channelID, region);
		
		// The reply carries only the handler and the Result; the chosen option is not echoed back.
		net.zalvovan.Session.getInstance().selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
			public void onSelect(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_session_selectChannelConnectOption_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_selectChannelConnectOption_callback", res.toString());

			}
		});		
	}
	
	public static void nm_session_disconnectFromChannel(int channel, final int handlerNum) {
		Log.i(TAG, "nm_session_disconnectFromChannel");
		// The channel number is mapped with getChannel as elsewhere. The reply is handler plus
		// Result.
		net.zalvovan.Session.getInstance().disconnectFromChannel(getChannel(channel), new Session.DisconnectFromChannelListener() {
			public void onDisconnect(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_session_disconnectFromChannel_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_disconnectFromChannel_callback", res.toString());
			}
		});
	}
	
	public static void nm_session_issueOTP(final int handlerNum) {
		Log.i(TAG, "nm_session_issueOTP");
		Session.IssueOTPListener issueOTPListener = new Session.IssueOTPListener() {						
			public void onIssue(Result result, String OTP, List<Session.OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// Payload: handler, Result, the OTP, a history count and, only when that count is
				// above 0, one length-prefixed string holding every entry as a JSON array of
				// objects with gameCode, playerId and creationDate. With no history the payload
				// simply ends at the count "0$".
				addStringValue(res, OTP);
				
				// The count is the list size, not the array length. An entry whose JSON build
				// throws is printed and left out of the array but still counted, so readers should
				// walk the array itself.
				if(OTPAuthenticationHistoryList != null && OTPAuthenticationHistoryList.size() > 0) {
					addIntValue(res, OTPAuthenticationHistoryList.size());
					JSONArray historyList = new JSONArray();
					for(Session.OTPAuthenticationHistory OTPAuthenticationHistory : OTPAuthenticationHistoryList) {
						JSONObject history = new JSONObject();
						try {
							history.put("gameCode", OTPAuthenticationHistory.getGameCode());
							history.put("playerId", OTPAuthenticationHistory.getPlayerID());
							history.put("creationDate", OTPAuthenticationHistory.getCreationDate());
							historyList.put(history);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, historyList.toString());
				} else {
					addIntValue(res, 0);
				}

				// the payload carries the OTP, so it is not written to the log
				Log.i(TAG, "nm_session_issueOTP_callback");
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_issueOTP_callback", res.toString());
				
			}
		};
		
		// The listener is only handed to the session here; nothing reaches Unity until the session
		// calls onIssue.
		net.zalvovan.Session.getInstance().issueOTP(issueOTPListener);
	}
	
	public static void nm_session_requestOTPInfo(String OTP, final int handlerNum) {
		Log.i(TAG, "nm_session_requestOTPInfo");
		Session.RequestOTPInfoListener requestOTPInfoListener = new Session.RequestOTPInfoListener() {		
			public void onReceived(Result result, Session.OTPInfo OTPInfo, Session.RestrictOTPInput restrictOTPInput) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// Order after the Result: OTP, player ID, region, history count, the optional JSON
				// history, fail count and retry date-time.
				addStringValue(res, OTPInfo.getOTP());
				addStringValue(res, OTPInfo.getPlayerID());
				addStringValue(res, OTPInfo.getRegion());
				List<Session.OTPAuthenticationHistory> OTPAuthenticationHistoryList = OTPInfo.getOTPAuthenticationHistoryList();
				if(OTPAuthenticationHistoryList != null && OTPAuthenticationHistoryList.size() > 0) {
					addIntValue(res, OTPAuthenticationHistoryList.size());
					JSONArray historyList = new JSONArray();
					for(Session.OTPAuthenticationHistory OTPAuthenticationHistory : OTPAuthenticationHistoryList) {
						JSONObject history = new JSONObject();
						try {
							history.put("gameCode", OTPAuthenticationHistory.getGameCode());
							history.put("playerId", OTPAuthenticationHistory.getPlayerID());
							history.put("creationDate", OTPAuthenticationHistory.getCreationDate());
							historyList.put(history);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, historyList.toString());
				} else {
					addIntValue(res, 0);
				}
				// These two fields follow the optional history string. A reader must check the
				// count first to know whether a JSON field sits between the count and the fail
				// count.
				addIntValue(res, restrictOTPInput.getFailCount());
				addStringValue(res, restrictOTPInput.getRetryDateTime());
				// the payload carries the OTP, so it is not written to the log
				Log.i(TAG, "nm_session_requestOTPInfo_callback");
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_requestOTPInfo_callback", res.toString());
			}
		};
		
		net.zalvovan.Session.getInstance().requestOTPInfo(OTP, requestOTPInfoListener);
	}
	
	public static void nm_session_copyPlayerIDWithOTP(String OTP, final int handlerNum) {
		Log.i(TAG, "nm_session_copyPlayerIDWithOTP");
		Session.CopyPlayerIDWithOTPListener copyPlayerIDWithOTPListener = new Session.CopyPlayerIDWithOTPListener() {		
			public void onCopy(Result result, Session.RestrictOTPInput restrictOTPInput) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// Reply layout: handler, Result, fail count as a bare integer, then the retry
				// date-time as a length-prefixed string.
				addIntValue(res, restrictOTPInput.getFailCount());
				addStringValue(res, restrictOTPInput.getRetryDateTime());
				Log.i(TAG, "nm_session_copyPlayerIDWithOTP_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_session_copyPlayerIDWithOTP_callback", res.toString());
			}
		};
		
		net.zalvovan.Session.getInstance().copyPlayerIDWithOTP(OTP, copyPlayerIDWithOTPListener);
	}

	public static void nm_session_resetSession() {
		Log.i(TAG, "nm_session_resetSession");
		// Acts on the session synchronously; there is no callback for this call.
		net.zalvovan.Session.getInstance().resetSession();
	}
	
	public static String nm_session_getPlayerID() {
		Log.i(TAG, "nm_session_getPlayerID");
		// This and the next getters return the session's value as is, with no "$" encoding,
		// directly as the method result.
		return net.zalvovan.Session.getInstance().getPlayerID();
	}
	
	public static String nm_session_getGameToken() {
		Log.i(TAG, "nm_session_getGameToken");
		return net.zalvovan.Session.getInstance().getGameToken();
	}
	
	public static String nm_session_getCipherData(int cipherTypeNum) {
		Log.i(TAG, "nm_session_getCipherData");
		// The Unity number is mapped through getCipherType before the session is asked for cipher
		// data.
		net.zalvovan.Cipher cipher = net.zalvovan.Session.getInstance().getCipherData(getCipherType(cipherTypeNum));
		if(cipher != null) {
			StringBuilder res = new StringBuilder();
			// The raw argument is echoed, not the resolved type. An argument of 5 gives a string
			// starting "5$" even though RC4_40 was requested. The secret key and initial vector
			// follow as length-prefixed strings.
			addIntValue(res, cipherTypeNum);
			addStringValue(res, cipher.getSecretKey());
			addStringValue(res, cipher.getAESInitialVector());
			return res.toString();
		}
		
		// Null, not an empty payload, when the session returns no cipher for that type.
		return null;
	}
	
	public static String nm_session_getChannelID(int channel) {
		Log.i(TAG, "nm_session_getChannelID");
		// The channel number goes through getChannel, so unlisted numbers ask for the
		// EveryZalvovan channel ID.
		return net.zalvovan.Session.getInstance().getChannelID(getChannel(channel));
	}
	
	public static String nm_session_getCountryCode() {
		Log.i(TAG, "nm_session_getCountryCode");
		return net.zalvovan.Session.getInstance().getCountryCode();
	}
	
	public static String nm_session_getJoinedCountryCode() {
		Log.i(TAG, "nm_session_joinedCountryCode");
		return net.zalvovan.Session.getInstance().getJoinedCountryCode();
	}
	
	public static String nm_session_getIPAddress() {
		Log.i(TAG, "nm_session_getIpAddress");
		return net.zalvovan.Session.getInstance().getIPAddress();
	}
	
	public static String nm_session_getRegion() {
		Log.i(TAG, "nm_session_getRegion");
		net.zalvovan.Session session = net.zalvovan.Session.getInstance();
		// Unlike the neighbouring getters, this one checks for a missing session, logs an error
		// and returns null.
		if(session == null) {
			Log.e(TAG, "session is null");
			return null;
		}
		
		return session.getRegion();
	}
	
	public static void nm_session_setWorld(String worldID) {
		// The world ID is written to the log before the session's setWorld runs.
		Log.i(TAG, "nm_session_setWorld worldID:" + worldID);
		Session.getInstance().setWorld(worldID);
	}
	
	public static String nm_session_getWorld() {
		Log.i(TAG, "nm_session_getWorld");
		return Session.getInstance().getWorld();
	}
	
	public static void nm_session_removeWorld() {
		Log.i(TAG, "nm_session_removeWorld");
		Session.getInstance().removeWorld();
	}
	
	////////////////////////////////// net.zalvovan.Configuration ///////////////////////////////
	// C#에서 접근 가능	
	public static String nm_configuration_getSDKVersion() {
		// Reads the SDK version without passing the context first. The game code, zone, market and
		// the other accessors that follow do pass it.
		return net.zalvovan.Configuration.getSDKVersion();
	}
	
	public static String nm_configuration_getGameCode() {
		// Each Configuration accessor from here through the fixed-player-ID setter passes the
		// current activity to Configuration before its get or set, so none of them relies on the
		// context set in onCreate.
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getGameCode();
	}
	
	public static void nm_configuration_setGameCode(String gameCode) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setGameCode(gameCode);
	}
	
	public static String nm_configuration_getZone() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getZone();
	}
	
	public static void nm_configuration_setZone(String zone) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setZone(zone);
	}
	
	public static String nm_configuration_getMarket() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getMarket();
	}
	
	public static void nm_configuration_setMarket(String market) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setMarket(market);
	}

	public static boolean nm_configuration_getUseLog() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getUseLog();
	}
	
	public static void nm_configuration_setUseLog(boolean use) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setUseLog(use);
	}

	public static int nm_configuration_getHttpTimeOutSec() {
		// Seconds are passed through unchanged in both directions, with no range check in this
		// bridge.
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getHttpTimeOutSec();
	}

	public static void nm_configuration_setHttpTimeOutSec(int sec) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setHttpTimeOutSec(sec);
	}
	
	public static int nm_configuration_getLanguage() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.Language language = net.zalvovan.Configuration.getLanguage();
		// Starts at 0, so NONE, null and any Language value not listed below all come out as 0.
		// JAPANESE, for example, gives 2.
		int languageCode = 0;
		if (language == net.zalvovan.Configuration.Language.NONE) {
			languageCode = 0;
		} else if (language == net.zalvovan.Configuration.Language.KOREAN) {
			languageCode = 1;
		} else if (language == net.zalvovan.Configuration.Language.JAPANESE) {
			languageCode = 2;
		} else if (language == net.zalvovan.Configuration.Language.ENGLISH) {
			languageCode = 3;
		} else if (language == net.zalvovan.Configuration.Language.THAI) {
			languageCode = 4;
		} else if (language == net.zalvovan.Configuration.Language.SIMPLIFIED_CHINESE) {
			languageCode = 5;
		} else if (language == net.zalvovan.Configuration.Language.TRADITIONAL_CHINESE) {
			languageCode = 6;
		} else if (language == net.zalvovan.Configuration.Language.TURKISH) {
			languageCode = 7;
		} else if (language == net.zalvovan.Configuration.Language.ARABIC) {
			languageCode = 8;
		} else if (language == net.zalvovan.Configuration.Language.FRENCH) {
			languageCode = 9;
		} else if (language == net.zalvovan.Configuration.Language.ITALIAN) {
			languageCode = 10;
		} else if (language == net.zalvovan.Configuration.Language.GERMAN) {
			languageCode = 11;
		} else if (language == net.zalvovan.Configuration.Language.SPANISH) {
			languageCode = 12;
		} else if (language == net.zalvovan.Configuration.Language.PORTUGUESE) {
			languageCode = 13;
		} else if (language == net.zalvovan.Configuration.Language.INDONESIAN) {
			languageCode = 14;
		} else if (language == net.zalvovan.Configuration.Language.RUSSIAN) {
			languageCode = 15;
		}
		return languageCode;
	}
	
	public static void nm_configuration_setLanguage(int languageCode) {
		// The reverse table maps 0 to 15 back to the same languages, so 2 gives JAPANESE. Any
		// other number, such as 99 or -1, leaves NONE.
		net.zalvovan.Configuration.Language language = Configuration.Language.NONE;
		if (languageCode == 0) {
			language = Configuration.Language.NONE;
		} else if (languageCode == 1) {
			language = Configuration.Language.KOREAN;
		} else if (languageCode == 2) {
			language = Configuration.Language.JAPANESE;
		} else if (languageCode == 3) {
			language = Configuration.Language.ENGLISH;
		} else if (languageCode == 4) {
			language = Configuration.Language.THAI;
		} else if (languageCode == 5) {
			language = Configuration.Language.SIMPLIFIED_CHINESE;
		} else if (languageCode == 6) {
			language = Configuration.Language.TRADITIONAL_CHINESE;
		} else if (languageCode == 7) {
			language = Configuration.Language.TURKISH;
		} else if (languageCode == 8) {
			language = Configuration.Language.ARABIC;
		} else if (languageCode == 9) {
			language = Configuration.Language.FRENCH;
		} else if (languageCode == 10) {
			language = Configuration.Language.ITALIAN;
		} else if (languageCode == 11) {
			language = Configuration.Language.GERMAN;
		} else if (languageCode == 12) {
			language = Configuration.Language.SPANISH;
		} else if (languageCode == 13) {
			language = Configuration.Language.PORTUGUESE;
		} else if (languageCode == 14) {
			language = Configuration.Language.INDONESIAN;
		} else if (languageCode == 15) {
			language = Configuration.Language.RUSSIAN;
		}
		
		// The context is set after the mapping, immediately before Configuration is first touched
		// in this method.
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setLanguage(language);
	}
	
	public static String nm_configuration_getCustomLanguage() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getCustomLanguage();
	}
	
	public static void nm_configuration_setCustomLanguage(String language) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setCustomLanguage(language);
	}
	
	public static boolean nm_configuration_getUsePush() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getUsePush();
	}
	
	public static void nm_configuration_setUsePush(boolean use) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setUsePush(use);
	}
	
	public static boolean nm_configuration_getUseFixedPlayerID() {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		return net.zalvovan.Configuration.getUseFixedPlayerID();
	}
	
	public static void nm_configuration_setUseFixedPlayerID(boolean use) {
		net.zalvovan.Configuration.setContext(UnityPlayer.currentActivity);
		net.zalvovan.Configuration.setUseFixedPlayerID(use);
	}

	// set OTP Length
	public static int nm_configuration_getOTPLength() {
		// The OTP accessors read and write static fields on Session directly, without setContext
		// and without validation. A value stored by a setter is returned unchanged by the matching
		// getter.
		return Session.OTP_LENGTH;
	}

	public static void nm_configuration_setOTPLength(int OTPLength) {
		Session.OTP_LENGTH = OTPLength;
	}

	// set OTP Life Cycle
	public static int nm_configuration_getOTPLifeCycle() {
		return Session.OTP_LIFE_CYCLE;
	}

	public static void nm_configuration_setOTPLifeCycle(int OTPLifeCycle) {
		Session.OTP_LIFE_CYCLE = OTPLifeCycle;
	}

	// set OTP History Period
	public static int nm_configuration_getOTPHistoryPeriod() {
		return Session.OTP_HISTORY_PERIOD;
	}

	public static void nm_configuration_setOTPHistoryPeriod(int OTPHistoryPeriod) {
		Session.OTP_HISTORY_PERIOD = OTPHistoryPeriod;
	}
	
	public static void nm_configuration_setUseChannelConnectionModified(boolean use) {
		// Write-only from Unity: no getter for this Session flag exists in this class.
		net.zalvovan.Session.USE_CHANNEL_CONNECTION_MODIFIED = use; 
	}
	
	public static boolean nm_configuration_getIsHiddenNoticeTitleBar() {
		// Static field on Configuration, read and written directly with no context call.
		return net.zalvovan.Configuration.IS_HIDDEN_NOTICE_TITLE_BAR;
	}
	
	public static void nm_configuration_setIsHiddenNoticeTitleBar(boolean isHidden) {
		net.zalvovan.Configuration.IS_HIDDEN_NOTICE_TITLE_BAR = isHidden;
	}
	
	public static String nm_configuration_getLocalizedLevel() {
		// The localized level and GMC2 URL accessors pass straight through to Configuration
		// without setting the context.
		return net.zalvovan.Configuration.getLocalizedLevel();
	}
	
	public static void nm_configuration_setLocalizedLevel(String localizedLevel) {
		net.zalvovan.Configuration.setLocalizedLevel(localizedLevel);
	}
	
	public static String nm_configuration_getGMC2Url() {
		return net.zalvovan.Configuration.getGMC2Url();
	}
	
	public static void nm_configuration_setGMC2Url(String url) {
		net.zalvovan.Configuration.setGMC2Url(url);
	}
	
		
	////////////////////////////////// Cipher ///////////////////////////////
	public static String nm_cipher_encrypt(String cleartext, int cipherTypeNum) {
		net.zalvovan.Session session = net.zalvovan.Session.getInstance();
		// The cipher is looked up again on every call, with the same number mapping as
		// nm_session_getCipherData. If the session returns none for that type the method returns
		// null and encrypts nothing.
		net.zalvovan.Cipher cipher = session.getCipherData(getCipherType(cipherTypeNum));
    	return cipher == null ? null : cipher.encrypt(cleartext);
	}
	
	public static String nm_cipher_decrypt(String encrypted, int cipherTypeNum) {
		net.zalvovan.Session session = net.zalvovan.Session.getInstance();
		// Mirror of nm_cipher_encrypt: same lookup, and null when no cipher is available.
		net.zalvovan.Cipher cipher = session.getCipherData(getCipherType(cipherTypeNum));
    	return cipher == null ? null : cipher.decrypt(encrypted);
	}
	
	////////////////////////////////// net.zalvovan.UiView ///////////////////////////////
	public static void nm_uiview_showNoticeView(final int location, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showNoticeView");
		// Each view event is reported as handler plus an event number: 0 opened, 1 closed, 2
		// failed, 3 rewarded. Handler 12 closing gives "12$1$". Every ShowViewListener in this
		// class uses the same numbering.
		UiView.showNoticeView(location, new UiView.ShowViewListener() {
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showNoticeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showNoticeView_callback", res.toString());

			}

			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showNoticeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showNoticeView_callback", res.toString());
			}

			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showNoticeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showNoticeView_callback", res.toString());
			}

			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showNoticeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showNoticeView_callback", res.toString());
			}
		});
	}

	public static void nm_uiview_showPromotionView(final int location, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showPromotionView");
		// Same event numbering as the notice view. The location int is passed to UiView untouched,
		// with no mapping in this class.
		UiView.showPromotionView(location, new UiView.ShowViewListener() {
			
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showPromotionView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showPromotionView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showPromotionView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showPromotionView_callback", res.toString());
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showPromotionView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showPromotionView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showPromotionView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showPromotionView_callback", res.toString());
			}
		});
	}

	public static void nm_uiview_showCouponView(final int handlerNum) {
		Log.i(TAG, "nm_uiview_showCouponView");
		// Takes no location; events arrive under the coupon callback name with the shared 0 to 3
		// numbering.
		UiView.showCouponView(new UiView.ShowViewListener() {
			
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showCouponView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCouponView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showCouponView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCouponView_callback", res.toString());	
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showCouponView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCouponView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showCouponView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCouponView_callback", res.toString());
			}
		});
	}

	public static void nm_uiview_showCustomerSupportView(int pageNum, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showCustomerSupportView");
		
		// 1 selects FAQ, 2 Inquiry, 3 Guide and 4 InquiryHistory; 0 and every other number stay on
		// Home.
		UiView.CustomerSupportPage page= UiView.CustomerSupportPage.Home;
		if(pageNum == 1) {
			page = UiView.CustomerSupportPage.FAQ;
		}
		else if(pageNum == 2) {
			page= UiView.CustomerSupportPage.Inquiry;
		}
		else if(pageNum == 3) {
			page= UiView.CustomerSupportPage.Guide;
		}
		else if(pageNum == 4) {
			page= UiView.CustomerSupportPage.InquiryHistory;
		}
		
		// Events for the chosen page come back with the shared numbering, whichever page was
		// selected.
		UiView.showCustomerSupportView(page, new UiView.ShowViewListener() { 
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showCustomerSupportView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCustomerSupportView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showCustomerSupportView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCustomerSupportView_callback", res.toString());	
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showCustomerSupportView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCustomerSupportView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showCustomerSupportView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCustomerSupportView_callback", res.toString());
			}
		});
	}

	public static void nm_uiview_showGameReviewView(final int handlerNum) {
		Log.i(TAG, "nm_uiview_showGameReviewView");
		// Review view events use the same handler-plus-event payload as the other views.
		UiView.showGameReviewView(new UiView.ShowViewListener() {
			
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showGameReviewView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showGameReviewView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showGameReviewView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showGameReviewView_callback", res.toString());	
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showGameReviewView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showGameReviewView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showGameReviewView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showGameReviewView_callback", res.toString());
			}
		});
	}
	
	public static void nm_uiview_showExitViewWithCloseGameListener(String gameLinkUrl, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showExitView");
		
		// The payload is only the handler number, e.g. "8$", sent once the listener reports that
		// the game closed.
		UiView.CloseGameListener closeGameListener = new UiView.CloseGameListener() {
			@Override
			public void onGameClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				Log.i(TAG, "nm_uiview_showExitView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showExitView_callback", res.toString());
			}
		};
		
		UiView.showExitView(gameLinkUrl, closeGameListener);
	}
	
	public static void nm_uiview_showExitView(String gameLinkUrl) {
		Log.i(TAG, "nm_uiview_showExitView");
		// This overload registers no listener, so Unity gets no callback from it.
		UiView.showExitView(gameLinkUrl);
	}
	
	public static void nm_uiview_requestRewardViewData(String jsonRewardCodeArray, final int handlerNum) {
		Log.i(TAG, "nm_uiview_requestRewardViewData");
		List<String> rewardCodeList = null;
		// An empty or null string, or text that is not a JSON array, leaves the list null. The
		// JSONException is printed, and the null list is still passed to UiView.
		if(!TextUtils.isEmpty(jsonRewardCodeArray)) {
			try {
				JSONArray array = new JSONArray(jsonRewardCodeArray);
				rewardCodeList = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		UiView.reqeustRewardViewData(rewardCodeList, new UiView.RequestRewardViewDataListener() {
			@Override
			public void onReceived(Result result, List<UiView.RewardViewData> rewardViewDataList) {
				// Layout: handler, Result, count, then four length-prefixed strings per item
				// (reward code, game name, description, image URL), flattened like the sign-in
				// options, not JSON.
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				if(rewardViewDataList != null && rewardViewDataList.size() > 0) {
					addIntValue(res, rewardViewDataList.size());
					for(UiView.RewardViewData rewardViewData : rewardViewDataList) {
						addStringValue(res, rewardViewData.getRewardCode());
						addStringValue(res, rewardViewData.getGameName());
						addStringValue(res, rewardViewData.getRewardDescription());
						addStringValue(res, rewardViewData.getItemImageUrl());
					}
				}
				else {
					addIntValue(res, 0);
				}
				Log.i(TAG, "nm_uiview_requestRewardViewData_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_requestRewardViewData_callback", res.toString());
			}
		});
	}
	
	public static void nm_uiview_showRewardView(String jsonRewardCodeArray, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showRewardView");
		List<String> rewardCodeList = null;
		// Same reward-code parsing as nm_uiview_requestRewardViewData: empty or unparseable input
		// becomes a null list.
		if(!TextUtils.isEmpty(jsonRewardCodeArray)) {
			try {
				JSONArray array = new JSONArray(jsonRewardCodeArray);
				rewardCodeList = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Reward view events use the shared 0 to 3 numbering under the reward view callback name.
		UiView.showRewardView(rewardCodeList, new UiView.ShowViewListener() {				
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showRewardView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showRewardView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showRewardView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showRewardView_callback", res.toString());	
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showRewardView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showRewardView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showRewardView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showRewardView_callback", res.toString());	
			}
		});
	}
	
	public static void nm_uiview_showFreeChargeView(final int handlerNum) {
		Log.i(TAG, "nm_uiview_showFreeChargeView");
		// Free-charge view events use the shared numbering.
		UiView.showFreeChargeView(new UiView.ShowViewListener() {
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showFreeChargeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showFreeChargeView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showFreeChargeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showFreeChargeView_callback", res.toString());	
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showFreeChargeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showFreeChargeView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showFreeChargeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showFreeChargeView_callback", res.toString());
			}
		});
	}
	
	public static void nm_uiview_hideQuickMenuView() {
		Log.i(TAG, "nm_uiview_hideQuickMenuView");
		// Synchronous, with no listener and no callback.
		UiView.hideQuickMenuView();
	}
	
	public static void nm_uiview_showQuickMenuView(int viewType, int width, int height, int positionXPercent, int positionYPercent, String cafeID, String fanPageURL, String fanPageID, boolean enabledNoticeView, boolean enabledCafeView, boolean enabledMoreGamesView,
										boolean enabledFanPageView, boolean enabledCustomerSupport, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showQuickMenuView");
		
		// 0 to 3 select TOP_TO_BOTTOM, RIGHT_TO_LEFT, BOTTOM_TO_TOP and LEFT_TO_RIGHT.
		UiView.QuickMenutype quickMenutype = UiView.QuickMenutype.TOP_TO_BOTTOM;
		if(0 == viewType) {
			quickMenutype = UiView.QuickMenutype.TOP_TO_BOTTOM;
		}
		else if(1 == viewType) {
			quickMenutype = UiView.QuickMenutype.RIGHT_TO_LEFT;
		} else if(2 == viewType) {
			quickMenutype = UiView.QuickMenutype.BOTTOM_TO_TOP;
		}
		else if(3 == viewType) {
			quickMenutype = UiView.QuickMenutype.LEFT_TO_RIGHT;
		} else {
			// Any other viewType is logged as an error and replaced by TOP_TO_BOTTOM, so the menu
			// still opens.
			Log.e(TAG, "viewType is wrong value " + viewType);
			quickMenutype = UiView.QuickMenutype.TOP_TO_BOTTOM;
			Log.w(TAG, "set quickMenutype TOP_TO_BOTTOM");
		}		
		
		// Width, height, the position percentages, IDs, URL and enable flags go into the options
		// in argument order without any checks here.
		UiView.QuickMenuOptions quickMenuOptions = new UiView.QuickMenuOptions(quickMenutype, width, height, positionXPercent, positionYPercent, cafeID, fanPageURL, fanPageID, enabledNoticeView, enabledCafeView, enabledMoreGamesView, enabledFanPageView, enabledCustomerSupport);
		UiView.ShowViewListener showViewListener = new UiView.ShowViewListener() {						
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				// Sent under the quick-menu callback name with the shared 0 to 3 event numbering.
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showQuickMenuView_callback", res.toString());
			}
		
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showQuickMenuView_callback", res.toString());
			}
		
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showQuickMenuView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showQuickMenuView_callback", res.toString());
			}
		};
		
		UiView.showQuickMenuView(quickMenuOptions, showViewListener);
	}
	
	public static void nm_uiview_showCafeView(String cafeId, final int handlerNum) {
		Log.i(TAG, "nm_uiview_showCafeView");
		// The cafe ID is passed through as given; events use the shared numbering.
		UiView.showCafeView(cafeId, new UiView.ShowViewListener() {			
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCafeView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCafeView_callback", res.toString());
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCafeView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showCafeView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showCafeView_callback", res.toString());
			}
		});
	}
	
	public static void nm_uiview_showFanPageView(String facebookFanPageID, String facebookFanPageUrl) {
		Log.i(TAG, "nm_uiview_showFanPageView");
		// Goes straight to the UiViewImpl singleton instead of the UiView statics and takes no
		// listener, so Unity gets no callback.
		UiViewImpl.getInstance().showFanPage(facebookFanPageID, facebookFanPageUrl);
	}
	
	public static void nm_uiview_showTermsOfServiceView(final int handlerNum) {
		Log.i(TAG, "nm_uiview_showTermsOfServiceView");
		// Terms-of-service view events use the same handler-plus-event payload as the other views.
		UiView.showTermsOfServiceView(new UiView.ShowViewListener() {			
			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				Log.i(TAG, "nm_uiview_showTermsOfServiceView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showTermsOfServiceView_callback", res.toString());
			}
			
			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				Log.i(TAG, "nm_uiview_showTermsOfServiceView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showTermsOfServiceView_callback", res.toString());
			}
			
			@Override
			public void onFailed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 2);
				Log.i(TAG, "nm_uiview_showTermsOfServiceView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showTermsOfServiceView_callback", res.toString());
			}
			
			@Override
			public void onRewarded() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 3);
				Log.i(TAG, "nm_uiview_showTermsOfServiceView_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_uiview_showTermsOfServiceView_callback", res.toString());
			}
		});
	}
	
	////////////////////////////////// net.zalvovan.Push ///////////////////////////////	
	public static void nm_push_sendPushNotification(String message, String jsonplayerIDArray, final int handlerNum) {
		Log.i(TAG, "nm_push_sendPushNotification");
		
		List<String> playerIDList = null;
		// An empty string, or one that is not a JSON array, leaves the player ID list null. That
		// null list is passed on to Push as is.
		if(!TextUtils.isEmpty(jsonplayerIDArray)) {
			try {
				JSONArray array = new JSONArray(jsonplayerIDArray);
				playerIDList = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Push.sendPushNotification(message, playerIDList, new Push.SendPushNotificationListener() {			
			@Override
			public void onSend(Result result) {
				StringBuilder res = new StringBuilder();
				// The reply is handler plus Result.
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_sendPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_sendPushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_sendPushNotificationWithNotificationID(String message, int notificationID, String jsonplayerIDArray, final int handlerNum) {
		Log.i(TAG, "nm_push_sendPushNotificationWithNotificationID.  notificationID  : " + notificationID);
		
		List<String> playerIDList = null;
		if(!TextUtils.isEmpty(jsonplayerIDArray)) {
			try {
				JSONArray array = new JSONArray(jsonplayerIDArray);
				playerIDList = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Replies under the same method name as nm_push_sendPushNotification, so Unity can tell
		// the two apart only by handler number.
		Push.sendPushNotification(message, notificationID, playerIDList, new Push.SendPushNotificationListener() {			
			@Override
			public void onSend(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_sendPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_sendPushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_setUsePushNotification(boolean use, final int handlerNum) {
		Log.i(TAG, "nm_push_setUsePushNotification");
		
		// The reply is handler plus Result.
		Push.setUsePushNotification(use, new Push.SetUsePushNotificationListener() {
			@Override
			public void onSet(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_setUsePushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_setUsePushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_setUsePushNotificationWithNotificationID(boolean use, int notificationID, final int handlerNum) {
		Log.i(TAG, "nm_push_setUsePushNotificationWithNotificationID.  notificationID  : " + notificationID);
		
		// Shares its callback method name with nm_push_setUsePushNotification; the handler number
		// tells the replies apart.
		Push.setUsePushNotification(use, notificationID, new Push.SetUsePushNotificationListener() {
			@Override
			public void onSet(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_setUsePushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_setUsePushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_getUsePushNotification(final int handlerNum) {
		Log.i(TAG, "nm_push_getUsePushNotification");
		
		Push.getUsePushNotification(new Push.GetUsePushNotificationListener() {			
			@Override
			public void onGet(Result result, boolean use) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// The setting is written as the word "true" or "false" after the Result.
				addBooleanValue(res, use);
				
				Log.i(TAG, "nm_push_getUsePushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_getUsePushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_getUsePushNotificationList(final int handlerNum) {
		Log.i(TAG, "nm_push_getUsePushNotification");
		
		Push.getUsePushNotificationList(new Push.GetUsePushNotificationListListener() {			
			@Override
			public void onGet(Result result, List<Push.UsePush> usePushList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// After the Result: count, then an ID and a boolean word per entry. Entries (5,
				// on) and (9, off) give "2$5$true$9$false$". A null or empty list gives "0$".
				if(usePushList != null && usePushList.size() > 0) {
					addIntValue(res, usePushList.size());
					for(Push.UsePush usePush : usePushList) {
						addIntValue(res, usePush.getNotificationID());
						addBooleanValue(res, usePush.isUse());
					}
				} else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_push_getUsePushNotificationList_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_getUsePushNotificationList_callback", res.toString());
			}
		});
	}
	
	public static int nm_push_setLocalNotification(int sec, String message, int notificationID, String soundFileName, String jsonExtras) {
		Log.i(TAG, "nm_push_setLocalNotification");
		
		Map<String, Object> extras = null;
		// Extras must be a JSON object. Empty input or a parse failure leaves the map null.
		if(!TextUtils.isEmpty(jsonExtras)) {
			try {
				JSONObject jsonExtrasDataObj = new JSONObject(jsonExtras);
				extras = Utils.toMap(jsonExtrasDataObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Returns whatever int Push.setLocalNotification produces, synchronously; no callback is
		// sent.
		return Push.setLocalNotification(sec, message, notificationID, soundFileName, extras);
	}
	
	public static boolean nm_push_cancelLocalNotification(int localPushID) {
		Log.i(TAG, "nm_push_cancleLocalNotification");
		// Returns the boolean from Push directly, with no callback.
		return Push.cancelLocalNotification(localPushID);
	}
	
	public static void nm_push_setAllowPushNotification(int noticeNum, int gameNum, int nightNoticeNum, final int handlerNum) {
		Log.i(TAG, "nm_push_setAllowPushNotification");
		
		// Each of the three numbers is mapped on its own, so (1, 2, 0) becomes ON, OFF, NONE.
		Push.setAllowPushNotification(getAllowPushNotification(noticeNum),getAllowPushNotification(gameNum),getAllowPushNotification(nightNoticeNum), new Push.SetAllowPushNotificationListener() {
			@Override
			public void onSet(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_setAllowPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_setAllowPushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_getAllowPushNotification(final int handlerNum) {
		Log.i(TAG, "nm_push_getAllowPushNotification");
		
		Push.getAllowPushNotification(new Push.GetAllowPushNotificationListener() {
			@Override
			public void onGet(Result result, net.zalvovan.Push.AllowPushNotification notice, net.zalvovan.Push.AllowPushNotification game, net.zalvovan.Push.AllowPushNotification nightNotice) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// The three settings come back as numbers in the same order as the setter takes
				// them: notice, game, night notice.
				addIntValue(res, getAllowPushNotificationNum(notice));
				addIntValue(res, getAllowPushNotificationNum(game));
				addIntValue(res, getAllowPushNotificationNum(nightNotice));
				
				Log.i(TAG, "nm_push_getAllowPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_getAllowPushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_setWorldsAllowPushNotification(String jsonWorldAllows, final int handlerNum) {
		Log.i(TAG, "nm_push_setWorldsAllowPushNotification : " + jsonWorldAllows);
		
		// Stays null when the input is empty or the outer array fails to parse. A null list is
		// still sent to Push.
		List<Push.WorldAllowPushNotification> worldAllowPushNotificationList = null;
		
		if(!TextUtils.isEmpty(jsonWorldAllows)) {
			try {
				final JSONArray jsonArray = new JSONArray(jsonWorldAllows);
				
				worldAllowPushNotificationList = new ArrayList<Push.WorldAllowPushNotification>();
				// Each element must be an object with "WorldID", "Notice", "Game" and
				// "NightNotice", all four keys present. A missing key throws out of the loop: the
				// entries already added are still sent and the rest are dropped. A non-object
				// element fails the cast, which nothing here catches.
				for(int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = (JSONObject)jsonArray.get(i);
					// Input keys are capitalized ("WorldID", "Notice", "Game", "NightNotice").
					// nm_push_getWorldsAllowPushNotification writes lowercase keys, so its JSON
					// cannot be fed back here unchanged.
					String worldID = jsonObject.getString("WorldID");
					// Each number goes through getAllowPushNotification, so 1 becomes ON, 2 OFF,
					// and 0 or an out-of-range value such as 7 becomes NONE.
					Push.AllowPushNotification notice = getAllowPushNotification(jsonObject.getInt("Notice"));
					Push.AllowPushNotification game = getAllowPushNotification(jsonObject.getInt("Game"));
					Push.AllowPushNotification nightNotice = getAllowPushNotification(jsonObject.getInt("NightNotice"));
					
					Push.WorldAllowPushNotification worldAllow = new Push.WorldAllowPushNotification(worldID, 
								notice, game, nightNotice);
					
					worldAllowPushNotificationList.add(worldAllow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The reply is handler plus Result, whether the list was built fully, partly or not at
		// all.
		Push.setWorldsAllowPushNotification(worldAllowPushNotificationList, new Push.SetWorldsAllowPushNotificationListener() {
			@Override
			public void onSet(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_push_setWorldsAllowPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_setWorldsAllowPushNotification_callback", res.toString());
			}
		});
	}
	
	public static void nm_push_getWorldsAllowPushNotification(final int handlerNum) {
		Log.i(TAG, "nm_push_getWorldsAllowPushNotification");
	
		Push.getWorldsAllowPushNotification(new Push.GetWorldsAllowPushNotificationListener() {
			@Override
			public void onGet(Result result, List<Push.WorldAllowPushNotification> worldAllowPushNotificationList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// After the Result: count, then, only when the count is above 0, one JSON array
				// string of objects keyed worldID, notice, game and nightNotice, with the allow
				// values as 0, 1 or 2.
				if(worldAllowPushNotificationList != null && worldAllowPushNotificationList.size() > 0) {
					addIntValue(res, worldAllowPushNotificationList.size());
					JSONArray jsonWorldAllows = new JSONArray();
					for(Push.WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotificationList) {
						JSONObject worldAllow = new JSONObject();
						try {
							worldAllow.put("worldID", worldAllowPushNotification.getWorldID());
							worldAllow.put("notice", getAllowPushNotificationNum(worldAllowPushNotification.getNotice()));
							worldAllow.put("game", getAllowPushNotificationNum(worldAllowPushNotification.getGame()));
							worldAllow.put("nightNotice", getAllowPushNotificationNum(worldAllowPushNotification.getNightNotice()));
							jsonWorldAllows.put(worldAllow);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, jsonWorldAllows.toString());
				} else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_push_getWorldsAllowPushNotification_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_push_getWorldsAllowPushNotification_callback", res.toString());
			}
		});
	}
	
	
	////////////////////////////////// net.zalvovan.Facebook ///////////////////////////////
	public static void nm_facebook_addpermissions(String jsonPermissionArray) {
		Log.i(TAG, "nm_facebook_addpermissions");
		
		List<String> permissions = null;
		// Empty input or text that is not a JSON array leaves permissions null, and that null is
		// passed to Facebook.addPermissions. No callback is sent.
		if(!TextUtils.isEmpty(jsonPermissionArray)) {
			try {
				JSONArray array = new JSONArray(jsonPermissionArray);
				permissions = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Facebook.addPermissions(permissions);
	}
	
	public static void nm_facebook_requestMyProfile(final int handlerNum) {
		Log.i(TAG, "nm_facebook_requestMyProfile");
		Facebook.requestMyProfile(new Facebook.RequestMyProfileListener() {
			@Override
			public void onReceived(Result result, Facebook.FacebookProfile facebookProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// A missing profile still yields three fields, each "0$$", so the payload always
				// has the same shape after the Result.
				if(facebookProfile != null) {
					addStringValue(res, facebookProfile.getPlayerID());
					addStringValue(res, facebookProfile.getFacebookID());
					addStringValue(res, facebookProfile.getName());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
				}
				
				Log.i(TAG, "nm_facebook_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_requestMyProfile_callback", res.toString());				
			}
		});
	}
	
	public static void nm_facebook_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_facebook_requestFriends");
		Facebook.requestFriends(new Facebook.RequestFriendsListener() {
			public void onReceived(Result result, List<Facebook.FacebookProfile> facebookProfileList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// When the count is above 0, one JSON array string follows, with playerID,
				// facebookID and name per friend. A null or empty list gives count 0 and nothing
				// after it.
				if(facebookProfileList != null && facebookProfileList.size() > 0) {
					addIntValue(res, facebookProfileList.size());
					JSONArray friends = new JSONArray();
					for(Facebook.FacebookProfile facebookProfile : facebookProfileList) {
						JSONObject profile = new JSONObject();
						try { 
							profile.put("playerID", facebookProfile.getPlayerID());
							profile.put("facebookID", facebookProfile.getFacebookID());
							profile.put("name", facebookProfile.getName());
							friends.put(profile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, friends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_facebook_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_requestFriends_callback", res.toString());				
			}
		});
	}
	
	public static void nm_facebook_inviteFriends(String message, String actionTitle, final int handlerNum) {
		Log.i(TAG, "nm_facebook_inviteFriends");
		Facebook.inviteFriends(message, actionTitle, new Facebook.InviteFriendsListener() {
			public void onInvite(Result result, List<String> facebookIDList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Each invited ID becomes its own single-key object, so the array reads like
				// [{"facebookID":...}, ...], not a plain list of strings.
				if(facebookIDList != null && facebookIDList.size() > 0) {
					addIntValue(res, facebookIDList.size());
					JSONArray facebookIDs = new JSONArray();
					for(String facebookID : facebookIDList) {
						JSONObject id = new JSONObject();
						try { 
							id.put("facebookID", facebookID);
							facebookIDs.put(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, facebookIDs.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_facebook_inviteFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_inviteFriends_callback", res.toString());				
			}
		});
	}
	
	public static void nm_facebook_requestInviters(final int handlerNum) {
		Log.i(TAG, "nm_facebook_requestInviters");
		Facebook.requestInviters(new Facebook.RequestInvitersListener() {
			public void onReceived(Result result, List<Facebook.FacebookProfile> facebookProfileList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Same JSON shape as the friends reply: playerID, facebookID and name per inviter.
				if(facebookProfileList != null && facebookProfileList.size() > 0) {
					addIntValue(res, facebookProfileList.size());
					JSONArray inviters = new JSONArray();
					for(Facebook.FacebookProfile facebookProfile : facebookProfileList) {
						JSONObject profile = new JSONObject();
						try { 
							profile.put("playerID", facebookProfile.getPlayerID());
							profile.put("facebookID", facebookProfile.getFacebookID());
							profile.put("name", facebookProfile.getName());
							inviters.put(profile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, inviters.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_facebook_requestInviters_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_requestInviters_callback", res.toString());				
			}
		});
	}
	
	public static void nm_facebook_deleteInviters(String jsonplayerIDArray, final int handlerNum) {
		Log.i(TAG, "nm_facebook_deleteInviters");
		List<String> playerIDList = null;
		// IDs come from a JSON array string; empty or invalid input gives a null list, which is
		// still sent.
		if(!TextUtils.isEmpty(jsonplayerIDArray)) {
			try {
				JSONArray array = new JSONArray(jsonplayerIDArray);
				playerIDList = Utils.toList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Facebook.deleteInviters(playerIDList, new Facebook.DeleteInvitersListener() {
			public void onDelete(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_facebook_deleteInviters_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_deleteInviters_callback", res.toString());				
			}
		});
	}
	
	public static void nm_facebook_postPhoto(String message, String imageFilePath, final int handlerNum) {
		Log.i(TAG, "nm_facebook_postPhoto message:" + message + ", imageFilePath:" + imageFilePath);
		
		Bitmap bitmap = null;
		// Both streams are closed by try-with-resources. A missing file or a null path throws
		// inside the try, is printed, and leaves bitmap null.
		try (FileInputStream in = new FileInputStream(imageFilePath);
			 BufferedInputStream buf = new BufferedInputStream(in)) {
			// BitmapFactory.decodeStream returns null for data it cannot decode. The post is
			// attempted even with a null bitmap.
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Facebook.postPhoto(message, bitmap, new Facebook.PostPhotoListener() {
			public void onPost(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_facebook_postPhoto_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_postPhoto_callback", res.toString());	
			}
		});
	}
	
	public static void nm_facebook_postStatusUpdate(String message, String name, String picture, String link, String caption, String description, final int handlerNum) {
		Log.i(TAG, "nm_facebook_postStatusUpdate");
		// All six strings go to Facebook unchanged; the reply is handler plus Result.
		Facebook.postStatusUpdate(message, name, picture, link, caption, description, new Facebook.PostStatusUpdateListener() {
			public void onPost(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_facebook_postStatusUpdate_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_postStatusUpdate_callback", res.toString());	
			}
		});
	}
	
	public static void nm_facebook_postStatusUpdateWithName(String name, String picture, String link, String caption, String description, String jsonExtras, final int handlerNum) {
		Log.i(TAG, "nm_facebook_postStatusUpdate");
		
		Map<String, String> extras = null;
		// Extras are parsed from a JSON object; empty or invalid input leaves them null.
		if(!TextUtils.isEmpty(jsonExtras)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonExtras);
				extras = Utils.toMap(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// This overload takes no message argument. It replies under the same method name as
		// nm_facebook_postStatusUpdate.
		Facebook.postStatusUpdate(name, picture, link, caption, description, extras, new Facebook.PostStatusUpdateListener() {
			public void onPost(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_facebook_postStatusUpdate_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_facebook_postStatusUpdate_callback", res.toString());	
			}
		});
	}

	////////////////////////////////// net.zalvovan.Kakao ///////////////////////////////
	public static void nm_kakao_requestMyProfile(final int handlerNum) {
		Log.i(TAG, "nm_kakao_requestMyProfile");
		Kakao.requestMyProfile(new Kakao.RequestMyProfileListener() {
			public void onReceived(Result result, Kakao.KakaoProfile kakaoProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Seven fields in order: player ID, Kakao ID, nickname, image URL, hashed user
				// key, message-blocked and supported-device flags. A null profile keeps the shape
				// with five empty strings and two "false$".
				if(kakaoProfile != null) {
					addStringValue(res, kakaoProfile.getPlayerID());
					addStringValue(res, kakaoProfile.getKakaoID());
					addStringValue(res, kakaoProfile.getNickname());
					addStringValue(res, kakaoProfile.getProfileImageURL());
					addStringValue(res, kakaoProfile.getHashedUserKey());
					addBooleanValue(res, kakaoProfile.getMessageBlocked());
					addBooleanValue(res, kakaoProfile.getSupportedDevice());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addBooleanValue(res, false);
					addBooleanValue(res, false);
				}
				
				Log.i(TAG, "nm_kakao_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_requestMyProfile_callback", res.toString());				
			}
		});
	}
	
	public static void nm_kakao_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_kakao_requestFriends");
		Kakao.requestFriends(new Kakao.RequestFriendsListener() {
			@Override
			public void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// Two sections follow the Result, app friends first and then other friends. Each
				// has a count and, only if that count is above 0, one JSON array string. Both
				// empty gives "0$0$".
				if(appBuddyList != null && appBuddyList.size() > 0) {
					addIntValue(res, appBuddyList.size());
					JSONArray appFriends = new JSONArray();
					for(Kakao.KakaoProfile kakaoProfile : appBuddyList) {
						JSONObject profile = new JSONObject(); 
						try {
							profile.put("playerID", kakaoProfile.getPlayerID());
							profile.put("kakaoUserID", kakaoProfile.getKakaoID());
							profile.put("nickname", kakaoProfile.getNickname());
							profile.put("profileImageUrl", kakaoProfile.getProfileImageURL());
							profile.put("hashedUserKey", kakaoProfile.getHashedUserKey());
							profile.put("messageBlocked", kakaoProfile.getMessageBlocked());
							profile.put("supportedDevice", kakaoProfile.getSupportedDevice());
							
							appFriends.put(profile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, appFriends.toString());
				} else {
					addIntValue(res, 0);
				}
				
				if(buddyList != null && buddyList.size() > 0) {
					addIntValue(res, buddyList.size());
					JSONArray nonAppFriends = new JSONArray();
					for(Kakao.KakaoProfile kakaoProfile : buddyList) {
						JSONObject profile = new JSONObject(); 
						try {
							profile.put("playerID", kakaoProfile.getPlayerID());
							profile.put("kakaoUserID", kakaoProfile.getKakaoID());
							profile.put("nickname", kakaoProfile.getNickname());
							profile.put("profileImageUrl", kakaoProfile.getProfileImageURL());
							profile.put("hashedUserKey", kakaoProfile.getHashedUserKey());
							profile.put("messageBlocked", kakaoProfile.getMessageBlocked());
							profile.put("supportedDevice", kakaoProfile.getSupportedDevice());
							
							nonAppFriends.put(profile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, nonAppFriends.toString());
				} else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_kakao_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_requestFriends_callback", res.toString());
	        }
		});
	}
	
	public static void nm_kakao_sendMessage(String kakaoID, String templateID, String executeURL, String jsonTagDic, final int handlerNum) {
		Log.i(TAG, "nm_kakao_sendMessage kakaoID:" + kakaoID + ", templateID:" + templateID + ", executeURL:" + executeURL + ", jsonTagDic:" + jsonTagDic);
		// Only the Kakao ID is set on this profile; it serves purely as the addressee.
		Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile();
		kakaoProfile.setKakaoID(kakaoID);
			
		// The tag map is never null. Empty or unparseable JSON leaves it empty, whereas the other
		// parsers in this class pass null.
		Map<String, String> jsonTagMap = new HashMap<String, String>();
		
		if(!TextUtils.isEmpty(jsonTagDic)) {
			try { 
				JSONObject jsonTagDicObj = new JSONObject(jsonTagDic);
				Map<String, Object> objectMap = Utils.toMap(jsonTagDicObj);
				for(Map.Entry<String, Object> entry : objectMap.entrySet()) {
					// Entries whose value is not a String after Utils.toMap are skipped, so the
					// map only ever holds string tags.
					if(entry.getValue() instanceof String)
						jsonTagMap.put(entry.getKey(), (String) entry.getValue());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		
		Kakao.sendMessage(kakaoProfile, templateID, executeURL, jsonTagMap, new Kakao.SendMessageListener() {
			public void onSend(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_kakao_sendMessage_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_sendMessage_callback", res.toString());	
			}
		});
	}
	
	public static void nm_kakao_sendMessageWithBitmap(String kakaoID, String templateID, String imageFilePath, String executeURL, String jsonTagDic, final int handlerNum) {
		Log.i(TAG, "nm_kakao_sendMessageWithBitmap kakaoID:" + kakaoID + ", templateID:" + templateID + ", imageFilePath:" + imageFilePath + ", executeURL:" + executeURL + ", jsonTagDic:" + jsonTagDic);
		Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile();
		kakaoProfile.setKakaoID(kakaoID);
	
		Bitmap bitmap = null;
		// Same image loading as the other photo calls: any failure leaves bitmap null and the send
		// still goes ahead.
		try (FileInputStream in = new FileInputStream(imageFilePath);
			 BufferedInputStream buf = new BufferedInputStream(in)) {
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Map<String, String> jsonTagMap = new HashMap<String, String>();

		if(!TextUtils.isEmpty(jsonTagDic)) {
			try { 
				JSONObject jsonTagDicObj = new JSONObject(jsonTagDic);
				Map<String, Object> objectMap = Utils.toMap(jsonTagDicObj);
				for(Map.Entry<String, Object> entry : objectMap.entrySet()) {
					if(entry.getValue() instanceof String)
						jsonTagMap.put(entry.getKey(), (String) entry.getValue());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Replies under the same callback name as nm_kakao_sendMessage; the handler number
		// separates the two.
		Kakao.sendMessage(kakaoProfile, templateID, bitmap, executeURL, jsonTagMap, new Kakao.SendMessageListener() {
			public void onSend(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_kakao_sendMessage_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_sendMessage_callback", res.toString());	
			}
		});
	}
	
	public static void nm_kakao_postStory(String imageFilePath, String message, String executeURL, final int handlerNum) {
		Log.i(TAG, "nm_kakao_postStory imageFilePath:" + imageFilePath + ", message:" + message + ", executeURL:" + executeURL);
		Bitmap bitmap = null;
		// A missing or undecodable file leaves bitmap null; the story post is attempted anyway.
		try (FileInputStream in = new FileInputStream(imageFilePath);
			 BufferedInputStream buf = new BufferedInputStream(in)) {
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Kakao.postStory(bitmap, message, executeURL, new Kakao.PostStoryListener() {
			public void onPost(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_kakao_postStory_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_postStory_callback", res.toString());	
			}
		});
	}
	
	public static void nm_kakao_unregister(final int handlerNum) {
		Log.i(TAG, "nm_kakao_unregister handlerNum:" + handlerNum);
		
		// The handler is logged at call time and echoed in the reply, followed by the Result.
		Kakao.unregister(new Kakao.UnregisterListener() {
			public void onUnregister(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				Log.i(TAG, "nm_kakao_unregister_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_kakao_unregister_callback", res.toString());	
			}
		});
	}

	////////////////////////////////// net.zalvovan.Naver ///////////////////////////////
	public static void nm_naver_requestMyProfile(final int handlerNum) { 
		Log.i(TAG, "nm_naver_requestMyProfile");
		Naver.requestMyProfile(new Naver.RequestMyProfileListener() {
			@Override
			public void onReceived(Result result, Naver.NaverProfile naverProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Seven fields: player ID, Naver ID, encrypt ID, email, nickname, image URL, and
				// gender as its getValue int.
				if(naverProfile != null) {
					addStringValue(res, naverProfile.getPlayerID());
					addStringValue(res, naverProfile.getNaverID());
					addStringValue(res, naverProfile.getEncryptID());
					addStringValue(res, naverProfile.getEmail());
					addStringValue(res, naverProfile.getNickname());
					addStringValue(res, naverProfile.getProfileImageURL());
					addIntValue(res, naverProfile.getGender().getValue());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					// A missing profile keeps the shape with six empty strings and the OTHER
					// gender number.
					addIntValue(res, Profile.Gender.OTHER.getValue());
				}
				
				Log.i(TAG, "nm_naver_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_naver_requestMyProfile_callback", res.toString());				
			}
		});
	}

	////////////////////////////////// net.zalvovan.GooglePlus ///////////////////////////////
	public static void nm_googlePlus_requestMyProfile(final int handlerNum) {
		Log.i(TAG, "nm_googlePlus_requestMyProfile");
		GooglePlus.requestMyProfile(new GooglePlus.RequestMyProfileListener() {
			@Override
			public void onReceived(Result result, GooglePlus.GooglePlusProfile googlePlusProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Five fields: player ID, Google Plus ID, nickname, image URL and gender number. A
				// null profile sends four empty strings and the OTHER gender number.
				if(googlePlusProfile != null) {
					addStringValue(res, googlePlusProfile.getPlayerID());
					addStringValue(res, googlePlusProfile.getGooglePlusID());
					addStringValue(res, googlePlusProfile.getNickname());
					addStringValue(res, googlePlusProfile.getProfileImageURL());
					addIntValue(res, googlePlusProfile.getGender().getValue());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addIntValue(res, Profile.Gender.OTHER.getValue());
				}
				
				Log.i(TAG, "nm_googlePlus_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_googlePlus_requestMyProfile_callback", res.toString());				
			}
		});
	}

	public static void nm_googlePlus_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_googlePlus_requestFriends");
		GooglePlus.requestFriends(new GooglePlus.RequestFriendsListener() {
			public void onReceived(Result result, List<GooglePlus.GooglePlusProfile> appBuddyList, List<GooglePlus.GooglePlusProfile> buddyList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Same two-section layout as the Kakao friends reply: app friends, then others,
				// each a count plus an optional JSON array string.
				if(appBuddyList != null && appBuddyList.size() > 0) {
					addIntValue(res, appBuddyList.size());
					JSONArray appFriends = new JSONArray();
					for(GooglePlus.GooglePlusProfile googlePlusProfile : appBuddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", googlePlusProfile.getPlayerID());
							profile.put("googlePlusID", googlePlusProfile.getGooglePlusID());
							profile.put("nickname", googlePlusProfile.getNickname());
							profile.put("profileImageURL", googlePlusProfile.getProfileImageURL());
							// Gender goes into the JSON as its getValue number, matching the
							// number used in the profile reply.
							profile.put("gender", googlePlusProfile.getGender().getValue());
							appFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, appFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				if(buddyList != null && buddyList.size() > 0) {
					addIntValue(res, buddyList.size());
					JSONArray nonAppFriends = new JSONArray();
					for(GooglePlus.GooglePlusProfile googlePlusProfile : buddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", googlePlusProfile.getPlayerID());
							profile.put("googlePlusID", googlePlusProfile.getGooglePlusID());
							profile.put("nickname", googlePlusProfile.getNickname());
							profile.put("profileImageURL", googlePlusProfile.getProfileImageURL());
							profile.put("gender", googlePlusProfile.getGender().getValue());
							nonAppFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, nonAppFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_googlePlus_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_googlePlus_requestFriends_callback", res.toString());				
			}
        });
	}

	////////////////////////////////// net.zalvovan.EveryZalvovan ///////////////////////////////
	public static void nm_everyZalvovan_requestMyProfile(final int handlerNum) {
		Log.i(TAG, "nm_everyZalvovan_requestMyProfile");
		EveryZalvovan.requestMyProfile(new EveryZalvovan.RequestMyProfileListener() {
			@Override
			public void onReceived(Result result, EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Six string fields; a null profile sends six "0$$" fields so the shape stays
				// fixed.
				if(everyZalvovanProfile != null) {
					addStringValue(res, everyZalvovanProfile.getPlayerID());
					addStringValue(res, everyZalvovanProfile.getEveryZalvovanID());
					addStringValue(res, everyZalvovanProfile.getNickname());
					addStringValue(res, everyZalvovanProfile.getProfileImageURL());
					addStringValue(res, everyZalvovanProfile.getProfileThumbnailImageURL());
					addStringValue(res, everyZalvovanProfile.getStatusMessage());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
				}
				
				Log.i(TAG, "nm_everyZalvovan_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_everyZalvovan_requestMyProfile_callback", res.toString());				
			}
		});
	}
	
	public static void nm_everyZalvovan_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_everyZalvovan_requestFriends");
		EveryZalvovan.requestFriends(new EveryZalvovan.RequestFriendsListener() {
			@Override
			public void onReceived(Result result, List<EveryZalvovan.EveryZalvovanProfile> appBuddyList, List<EveryZalvovan.EveryZalvovanProfile> buddyList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// App friends first, then other friends, each a count plus an optional JSON array
				// with the same six keys.
				if(appBuddyList != null && appBuddyList.size() > 0) {
					addIntValue(res, appBuddyList.size());
					JSONArray appFriends = new JSONArray();
					for(EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile : appBuddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", everyZalvovanProfile.getPlayerID());
							profile.put("everyZalvovanID", everyZalvovanProfile.getEveryZalvovanID());
							profile.put("nickname", everyZalvovanProfile.getNickname());
							profile.put("profileImageURL", everyZalvovanProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", everyZalvovanProfile.getProfileThumbnailImageURL());
							profile.put("statusMessage", everyZalvovanProfile.getStatusMessage());
							appFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, appFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				if(buddyList != null && buddyList.size() > 0) {
					addIntValue(res, buddyList.size());
					JSONArray nonAppFriends = new JSONArray();
					for(EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile : buddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", everyZalvovanProfile.getPlayerID());
							profile.put("everyZalvovanID", everyZalvovanProfile.getEveryZalvovanID());
							profile.put("nickname", everyZalvovanProfile.getNickname());
							profile.put("profileImageURL", everyZalvovanProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", everyZalvovanProfile.getProfileThumbnailImageURL());
							profile.put("statusMessage", everyZalvovanProfile.getStatusMessage());
							nonAppFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, nonAppFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_everyZalvovan_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_everyZalvovan_requestFriends_callback", res.toString());				
			}
        });
	}
	
	////////////////////////////////// net.zalvovan.QQ ///////////////////////////////
	public static void nm_qq_requestMyProfile(final int handlerNum) { 
		Log.i(TAG, "nm_qq_requestMyProfile");
		QQ.requestMyProfile(new QQ.RequestMyProfileListener() {
			public void onReceived(Result result, QQ.QQProfile qqProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Fourteen fields: nine strings, then distance as a float, the friend flag, the
				// timestamp as a long, then language and country strings.
				if(qqProfile != null) {
					addStringValue(res, qqProfile.getPlayerID());
					addStringValue(res, qqProfile.getQQID());
					addStringValue(res, qqProfile.getNickname());
					addStringValue(res, qqProfile.getProfileImageURL());
					addStringValue(res, qqProfile.getProfileThumbnailImageURL());
					addStringValue(res, qqProfile.getProvince());
					// Gender is a string here, written with a length prefix, unlike the numeric
					// gender of the Naver and Google Plus replies.
					addStringValue(res, qqProfile.getGender());
					addStringValue(res, qqProfile.getCity());
					addStringValue(res, qqProfile.getGpsCity());
					addFloatVallue(res, qqProfile.getDistance());
					addBooleanValue(res, qqProfile.isFriend());
					addLongValue(res, qqProfile.getTimestamp());
					addStringValue(res, qqProfile.getLang());
					addStringValue(res, qqProfile.getCountry());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					// The placeholders keep each field's type, so a reader parsing by position
					// still gets "0.0", "false" and "0" in the numeric slots.
					addFloatVallue(res, 0);
					addBooleanValue(res, false);
					addLongValue(res, 0);
					addStringValue(res, null);
					addStringValue(res, null);
				}
				
				Log.i(TAG, "nm_qq_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_qq_requestMyProfile_callback", res.toString());				
			}
		});
	}
	
	public static void nm_qq_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_qq_requestFriends");
		QQ.requestFriends(new QQ.RequestFriendsListener() {
			public void onReceived(Result result, List<QQ.QQProfile> appBuddyList, List<QQ.QQProfile> buddyList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				if(appBuddyList != null && appBuddyList.size() > 0) {
					addIntValue(res, appBuddyList.size());
					JSONArray appFriends = new JSONArray();
					for(QQ.QQProfile qqProfile : appBuddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", qqProfile.getPlayerID());
							profile.put("qqID", qqProfile.getQQID());
							profile.put("nickname", qqProfile.getNickname());
							profile.put("profileImageURL", qqProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", qqProfile.getProfileThumbnailImageURL());
							profile.put("province", qqProfile.getProvince());
							profile.put("gender", qqProfile.getGender());
							profile.put("city", qqProfile.getCity());
							profile.put("gpsCity", qqProfile.getGpsCity());
							// JSONObject.put rejects NaN or infinite numbers with a JSONException.
							// Such a profile is printed and left out of the array, while the count
							// still includes it.
							profile.put("distance", qqProfile.getDistance());
							profile.put("isFriend", qqProfile.isFriend());
							profile.put("timestamp", qqProfile.getTimestamp());
							profile.put("lang", qqProfile.getLang());
							profile.put("country", qqProfile.getCountry());
							appFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, appFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				if(buddyList != null && buddyList.size() > 0) {
					addIntValue(res, buddyList.size());
					JSONArray nonAppFriends = new JSONArray();
					for(QQ.QQProfile qqProfile : buddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", qqProfile.getPlayerID());
							profile.put("qqID", qqProfile.getQQID());
							profile.put("nickname", qqProfile.getNickname());
							profile.put("profileImageURL", qqProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", qqProfile.getProfileThumbnailImageURL());
							profile.put("province", qqProfile.getProvince());
							profile.put("gender", qqProfile.getGender());
							profile.put("city", qqProfile.getCity());
							profile.put("gpsCity", qqProfile.getGpsCity());
							profile.put("distance", qqProfile.getDistance());
							profile.put("isFriend", qqProfile.isFriend());
							profile.put("timestamp", qqProfile.getTimestamp());
							profile.put("lang", qqProfile.getLang());
							profile.put("country", qqProfile.getCountry());
							nonAppFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, nonAppFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_qq_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_qq_requestFriends_callback", res.toString());				
			}
        });
	}
	
	////////////////////////////////// net.zalvovan.WeChat ///////////////////////////////
	public static void nm_weChat_requestMyProfile(final int handlerNum) { 
		Log.i(TAG, "nm_weChat_requestMyProfile");
		WeChat.requestMyProfile(new WeChat.RequestMyProfileListener() {
			public void onReceived(Result result, WeChat.WeChatProfile weChatProfile) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Same fourteen-field layout as the QQ profile, with the same typed placeholders
				// for a missing profile.
				if(weChatProfile != null) {
					addStringValue(res, weChatProfile.getPlayerID());
					addStringValue(res, weChatProfile.getWeChatID());
					addStringValue(res, weChatProfile.getNickname());
					addStringValue(res, weChatProfile.getProfileImageURL());
					addStringValue(res, weChatProfile.getProfileThumbnailImageURL());
					addStringValue(res, weChatProfile.getProvince());
					addStringValue(res, weChatProfile.getGender());
					addStringValue(res, weChatProfile.getCity());
					addStringValue(res, weChatProfile.getGpsCity());
					addFloatVallue(res, weChatProfile.getDistance());
					addBooleanValue(res, weChatProfile.isFriend());
					addLongValue(res, weChatProfile.getTimestamp());
					addStringValue(res, weChatProfile.getLang());
					addStringValue(res, weChatProfile.getCountry());
				}
				else {
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addStringValue(res, null);
					addFloatVallue(res, 0);
					addBooleanValue(res, false);
					addLongValue(res, 0);
					addStringValue(res, null);
					addStringValue(res, null);
				}
				
				Log.i(TAG, "nm_weChat_requestMyProfile_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_weChat_requestMyProfile_callback", res.toString());				
			}
		});
	}
	
	public static void nm_weChat_requestFriends(final int handlerNum) {
		Log.i(TAG, "nm_weChat_requestFriends");
		WeChat.requestFriends(new WeChat.RequestFriendsListener() {
			public void onReceived(Result result, List<WeChat.WeChatProfile> appBuddyList, List<WeChat.WeChatProfile> buddyList) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				
				// Same two-section JSON layout and keys as the QQ friends reply, except that the
				// ID key is weChatID.
				if(appBuddyList != null && appBuddyList.size() > 0) {
					addIntValue(res, appBuddyList.size());
					JSONArray appFriends = new JSONArray();
					for(net.zalvovan.WeChat.WeChatProfile weChatProfile : appBuddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", weChatProfile.getPlayerID());
							profile.put("weChatID", weChatProfile.getWeChatID());
							profile.put("nickname", weChatProfile.getNickname());
							profile.put("profileImageURL", weChatProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", weChatProfile.getProfileThumbnailImageURL());
							profile.put("province", weChatProfile.getProvince());
							profile.put("gender", weChatProfile.getGender());
							profile.put("city", weChatProfile.getCity());
							profile.put("gpsCity", weChatProfile.getGpsCity());
							profile.put("distance", weChatProfile.getDistance());
							profile.put("isFriend", weChatProfile.isFriend());
							profile.put("timestamp", weChatProfile.getTimestamp());
							profile.put("lang", weChatProfile.getLang());
							profile.put("country", weChatProfile.getCountry());
							appFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, appFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				if(buddyList != null && buddyList.size() > 0) {
					addIntValue(res, buddyList.size());
					JSONArray nonAppFriends = new JSONArray();
					for(net.zalvovan.WeChat.WeChatProfile weChatProfile : buddyList) {
						JSONObject profile = new JSONObject();
						try {
							profile.put("playerID", weChatProfile.getPlayerID());
							profile.put("weChatID", weChatProfile.getWeChatID());
							profile.put("nickname", weChatProfile.getNickname());
							profile.put("profileImageURL", weChatProfile.getProfileImageURL());
							profile.put("profileThumbnailImageURL", weChatProfile.getProfileThumbnailImageURL());
							profile.put("province", weChatProfile.getProvince());
							profile.put("gender", weChatProfile.getGender());
							profile.put("city", weChatProfile.getCity());
							profile.put("gpsCity", weChatProfile.getGpsCity());
							profile.put("distance", weChatProfile.getDistance());
							profile.put("isFriend", weChatProfile.isFriend());
							profile.put("timestamp", weChatProfile.getTimestamp());
							profile.put("lang", weChatProfile.getLang());
							profile.put("country", weChatProfile.getCountry());
							nonAppFriends.put(profile);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					addStringValue(res, nonAppFriends.toString());
				}
				else {
					addIntValue(res, 0);
				}
				
				Log.i(TAG, "nm_weChat_requestFriends_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "nm_weChat_requestFriends_callback", res.toString());				
			}
        });
	}
	
	////////////////////////////////// net.zalvovan.MSDK ///////////////////////////////
	public static String nm_msdk_getPayToken(){
		Log.i(TAG, "nm_msdk_getPayToken");
		// The MSDK getters return their strings directly, with no callback or encoding.
		return MSDK.getPayToken();
	}
	
	public static String nm_msdk_getPfKey(){	
		Log.i(TAG, "nm_msdk_getPfKey");
		return MSDK.getPfKey();
	}
	
	public static String nm_msdk_getPf(String gameCustomInfo) {
		Log.i(TAG, "nm_msdk_getPf");
		return MSDK.getPf(gameCustomInfo);
	}
	
	////////////////////////////////// net.zalvovan.Log ///////////////////////////////
	public static void nm_log_sendGameLog(int logID, int detailID, String pcSeq, String jsonLogDataDic) {
		Log.i(TAG, "nm_log_sendGameLog");
		
		// Log data is parsed from a JSON object. Empty or invalid input sends null log data.
		Map<String, Object> logDataDic = null;
		if(!TextUtils.isEmpty(jsonLogDataDic)) {
			try { 
				JSONObject jsonLogDataObj = new JSONObject(jsonLogDataDic);
				logDataDic = Utils.toMap(jsonLogDataObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Log here is this package's Log class, the same one that writes the info lines, not
		// android.util.Log.
		Log.sendGameLog(logID, detailID, pcSeq, logDataDic);
	}
	
	////////////////////////////////// net.zalvovan.Util ///////////////////////////////
	public static String nm_util_getTimeZone() {
        Log.i(TAG, "nm_utils_getTimeZone");
        // Util values are returned directly to Unity as plain strings.
        return Util.getTimeZone();
	}
	
	public static String nm_util_getNMDeviceKey() {
        Log.i(TAG, "nm_utils_getNMDeviceKey");
        return Util.getNMDeviceKey();
	}
}
