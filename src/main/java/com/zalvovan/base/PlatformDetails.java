package com.zalvovan.base;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

/**
 * The platform's own values: the gateways from GMC2 (the auth gateway is copied here when GMC2 loads) and the SDK
 * facts a web page may ask for.
 */
public class PlatformDetails {
    /**
     * Null until GMC2 loads; get("gatewayUrlAuth") reads this field directly, as the getter does.
     */
    public static String gatewayUrlAuth;

    public static String getGatewayUrlAuth() { return gatewayUrlAuth; }

    public static String getGatewayUrl() { return SessionImpl.getInstance().getUrl("gatewayUrl"); }

    /**
     * A null key throws from the switch; unknown keys give null.
     */
    public static String get(String key) {
        switch (key) {
            case "platform": return "android";
            case "sdkVersion": return ConfigurationImpl.SDK_VERSION;
            case "gatewayUrl": return getGatewayUrl();
            case "gatewayUrlAuth": return gatewayUrlAuth;
            default: return null;
        }
    }
}
