/*
 * Exposes static entry points for remote and local push notifications. Each one takes the
 * application context of NMGUnityPlayer's current activity and forwards it to the PushNotification
 * or LocalPushNotification singletons, or to static PushNotification methods. Getters and setters
 * return the library's value directly. Asynchronous calls take a handlerNum and answer later by
 * building an NMGMessage with that number and passing it to NMGUnityPlayer.sendMessage. Allow
 * settings cross the boundary as small integers: outgoing ones are enum ordinals inside a map, and
 * incoming ones are a JSON string mapped through getAllowType.
 */
package com.zalvovan.unity;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGPushNotificationUnity {
    private static final String TAG = NMGPushNotificationUnity.class.getSimpleName();
    public static final String VERSION = "4.10.0.1.1";

    /**
     * Only forwards the application context; whether registration later happens on its own is
     * decided inside PushNotification.
     */
    public static void nmg_pushnotification_disableAutoRegister() {
        Log.i(TAG, "nmg_pushnotification_disableAutoRegister");
        // Every entry point here derives the context the same way: the application context of the
        // current activity, never the activity itself, so a current activity must exist before any
        // of them is called.
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.disableAutoRegister(applicationContext);
    }

    public static boolean nmg_pushnotification_enabledForegroundGameNotification() {
        Log.i(TAG, "nmg_pushnotification_enabledForegroundGameNotification");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.enabledForegroundGameNotification(applicationContext);
    }

    /**
     * The foreground game flag and the foreground notice flag are separate settings, each read and
     * written through its own pair of PushNotification methods.
     */
    public static void nmg_pushnotification_setEnabledForegroundGameNotification(boolean enable) {
        Log.i(TAG, "nmg_pushnotification_setEnabledForegroundGameNotification enable(" + enable + ")");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.setEnabledForegroundGameNotification(applicationContext, enable);
    }

    public static boolean nmg_pushnotification_enabledForegroundNoticeNotification() {
        Log.i(TAG, "nmg_pushnotification_enabledForegroundNoticeNotification");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.enabledForegroundNoticeNotification(applicationContext);
    }

    public static void nmg_pushnotification_setEnabledForegroundNoticeNotification(boolean enable) {
        Log.i(TAG, "nmg_pushnotification_setEnabledForegroundNoticeNotification enable(" + enable + ")");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(applicationContext, enable);
    }

    public static boolean nmg_pushnotification_isRegistered() {
        Log.i(TAG, "nmg_pushnotification_isRegistered");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.isRegistered(applicationContext);
    }

    /**
     * Unlike the session wrappers, this always registers a callback, even when handlerNum is 0, so
     * a message is sent for every call the library answers.
     */
    public static void nmg_pushnotification_getAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_pushnotification_getAllowPushNotification");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.getAllowPushNotification(applicationContext,
            new Function2<Result, PushNotification.AllowTypes, Unit>() {
                @Override
                public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
                    // The reply carries handlerNum and the Result, plus an AllowTypes map holding
                    // one integer per category.
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> data = new HashMap<String, Object>();
                    // Values are AllowType ordinals and are not passed through getAllowType, so
                    // they match the codes getAllowType reads only as far as the enum's
                    // declaration order does.
                    data.put("Notice", allowTypes.getNotice().ordinal());
                    data.put("Game", allowTypes.getGame().ordinal());
                    data.put("NightNotice", allowTypes.getNightNotice().ordinal());
                    message.put("AllowTypes", data);
                    NMGUnityPlayer.sendMessage(message);
                    // The Kotlin function type declares a Unit return; null is returned as that
                    // value.
                    return null;
                }
            });
    }

    /**
     * Maps integer codes read from JSON onto AllowType: 1 gives ON, 2 gives OFF, and anything
     * else, including 0, negative or unknown values, gives NONE. For example Notice 1, Game 2,
     * NightNotice 7 becomes ON, OFF, NONE.
     */
    private static PushNotification.AllowType getAllowType(int index) {
        if (index == 2) {
            return PushNotification.AllowType.OFF;
        } else if (index == 1) {
            return PushNotification.AllowType.ON;
        }
        return PushNotification.AllowType.NONE;
    }

    /**
     * Expects a JSON object string with integer keys Notice, Game and NightNotice. A malformed
     * string, a missing key or a non-integer value throws JSONException, which is printed, and
     * then the library is never called and no message with handlerNum is sent.
     */
    public static void nmg_pushnotification_setAllowPushNotification(String allowTypes, final int handlerNum) {
        try {
            JSONObject jsonObject = new JSONObject(allowTypes);
            int jsonNotice = jsonObject.getInt("Notice");
            int jsonGame = jsonObject.getInt("Game");
            int jsonNightNotice = jsonObject.getInt("NightNotice");
            PushNotification.AllowTypes allowTypesObject = new PushNotification.AllowTypes(
                getAllowType(jsonNotice),
                getAllowType(jsonGame),
                getAllowType(jsonNightNotice)
            );
            // Logged only after all three codes have been parsed and mapped, so the log shows the
            // AllowType values actually sent.
            Log.i(TAG, "nmg_push_setAllowPushNotification allowTypes(" + allowTypesObject + ")");
            Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
            PushNotification.INSTANCE.setAllowPushNotification(applicationContext, allowTypesObject,
                new Function1<Result, Unit>() {
                    @Override
                    public Unit invoke(Result result) {
                        NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                        return null;
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback's Result is forwarded unchanged with handlerNum; no extra data is added to the
     * message.
     */
    public static void nmg_pushnotification_registerForRemoteNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_registerForRemoteNotification");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.registerForRemoteNotification(applicationContext,
            new Function1<Result, Unit>() {
                @Override
                public Unit invoke(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                    return null;
                }
            });
    }

    /**
     * Returns the library's boolean unchanged; nothing is sent through NMGUnityPlayer.
     */
    public static boolean nmg_localpushnotification_cancelAllLocalNotifications() {
        Log.i(TAG, "nmg_localpushnotification_cancelAllLocalNotifications");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.cancelAllLocalNotifications(applicationContext);
    }

    public static boolean nmg_localpushnotification_cancelLocalNotification(int notificationID) {
        Log.i(TAG, "nmg_localpushnotification_cancelLocalNotification notificationID(" + notificationID + ")");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.cancelLocalNotification(applicationContext, notificationID);
    }

    public static boolean nmg_localpushnotification_enabledForegroundLocalNotification() {
        Log.i(TAG, "nmg_localpushnotification_enabledForegroundLocalNotification");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.enabledForegroundLocalNotification(applicationContext);
    }

    public static void nmg_localpushnotification_setEnabledForegroundLocalNotification(boolean enable) {
        Log.i(TAG, "nmg_localpushnotification_setEnabledForegroundLocalNotification enable(" + enable + ")");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        LocalPushNotification.INSTANCE.setEnabledForegroundLocalNotification(applicationContext, enable);
    }

    /**
     * Parses payloadJSONObjectString and converts it with
     * PushNotificationPayload.Companion.fromJSONObject before scheduling; seconds and groupID pass
     * through untouched. On success the method returns whatever
     * LocalPushNotification.setLocalNotification returns.
     */
    public static int nmg_localpushnotification_setLocalNotification(int seconds, int groupID, String payloadJSONObjectString) {
        try {
            JSONObject payloadJSONObject = new JSONObject(payloadJSONObjectString);
            PushNotificationPayload payload = PushNotificationPayload.Companion.fromJSONObject(payloadJSONObject);
            Log.i(TAG, "nmg_localpushnotification_setLocalNotification seconds(" + seconds + ") groupID(" + groupID + ") payload(" + payload + ")");
            Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
            return LocalPushNotification.INSTANCE.setLocalNotification(applicationContext, seconds, groupID, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only through the catch path, because the try block returns on success, so -5 is
        // returned whenever the payload JSON cannot be parsed or converted.
        return -5;
    }

    /**
     * Uses the static PushNotification method rather than INSTANCE and returns its integer code
     * unchanged.
     */
    public static int nmg_pushnotification_getCurrentNotificationPermissionCode() {
        Log.i(TAG, "nmg_push_getCurrentNotificationPermissionCode");
        return PushNotification.getCurrentNotificationPermissionCode(NMGUnityPlayer.getCurrentActivity().getApplicationContext());
    }

    /**
     * The reply carries only handlerNum and permissionResultCode, with no Result attached, and the
     * listener is registered even when handlerNum is 0.
     */
    public static void nmg_pushnotification_requestNotificationPermission(final int handlerNum) {
        Log.i(TAG, "nmg_push_requestNotificationPermission");
        PushNotification.requestNotificationPermission(NMGUnityPlayer.getCurrentActivity().getApplicationContext(),
            new PushNotification.NotificationPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int permissionResultCode) {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("permissionResultCode", permissionResultCode);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
    }

    public static void nmg_pushnotification_openAppNotificationSettings() {
        Log.i(TAG, "nmg_push_openAppNotificationSettings");
        PushNotification.openAppNotificationSettings(NMGUnityPlayer.getCurrentActivity().getApplicationContext());
    }

    /**
     * The log line omits the name; only PushNotification sees the value.
     */
    public static void nmg_pushnotification_setPushCharacterName(String name) {
        Log.i(TAG, "nmg_push_setPushCharacterName");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.setPushCharacterName(applicationContext, name);
    }

    public static String nmg_pushnotification_getPushCharacterName() {
        Log.i(TAG, "nmg_push_getPushCharacterName");
        Context applicationContext = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.getPushCharacterName(applicationContext);
    }
}
