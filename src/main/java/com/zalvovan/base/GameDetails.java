/*
 * Answers a web page's request for one game value by key, taken from ConfigurationImpl or the
 * app's package.
 */
package com.zalvovan.base;

import android.content.Context;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

/**
 * The game's own values (configuration and package) that a web page may ask for.
 */
public class GameDetails {
    public static String get(Context context, String key) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        // An unknown key gives null; a null key throws NullPointerException, as any switch on a
        // null String does.
        switch (key) {
            case "gameCode": return configuration.getGameCode();
            case "zone": return configuration.getZone();
            case "market": return configuration.getMarket();
            case "language": return configuration.getLanguage();
            case "packageName": return context.getPackageName();
            case "appVersion": return Utils.getAppVersion(context);
            default: return null;
        }
    }
}
