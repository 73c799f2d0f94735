/*
 * Stores two strings per channel name in one private SharedPreferences file, under the keys
 * "<name>.id" and "<name>.token". Writes use apply(), so they are asynchronous. A null value
 * removes the key. With a null Context, every setter does nothing and every getter returns null.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per channel (by name): the channel user ID this device connected, and the channel's sign-in token.
 */
public class ChannelDataManager {
    private static final String PREFERENCES = "ZalvovanS.Channel";

    private static SharedPreferences preferences(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            if (value == null) {
                preferences.edit().remove(key).apply();
            } else {
                preferences.edit().putString(key, value).apply();
            }
        }
    }

    private static String get(Context context, String key) {
        SharedPreferences preferences = preferences(context);
        // A missing key also yields null, so callers cannot tell it from a missing context.
        return preferences == null ? null : preferences.getString(key, null);
    }

    /**
     * For example, setConnectedChannelID(context, "guest", null) removes "guest.id".
     */
    public static void setConnectedChannelID(Context context, String channelName, String channelID) { put(context, channelName + ".id", channelID); }
    public static String getConnectedChannelID(Context context, String channelName) { return get(context, channelName + ".id"); }
    public static void setChannelToken(Context context, String channelName, String token) { put(context, channelName + ".token", token); }
    public static String getChannelToken(Context context, String channelName) { return get(context, channelName + ".token"); }
}
