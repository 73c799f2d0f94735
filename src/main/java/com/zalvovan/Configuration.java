package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The SDK's public settings, read from res/xml/nmconfiguration.xml by ConfigurationImpl.
 */
public class Configuration {
    /** Theme of the SDK's UI dialogs; the game may replace it. */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

    /**
     * The SDK version is a constant; the other three read the loaded configuration singleton on
     * each call.
     */
    public static String getSDKVersion() { return ConfigurationImpl.SDK_VERSION; }
    public static String getGameCode() { return ConfigurationImpl.getInstance().getGameCode(); }
    public static String getZone() { return ConfigurationImpl.getInstance().getZone(); }
    public static String getMarket() { return ConfigurationImpl.getInstance().getMarket(); }
}
