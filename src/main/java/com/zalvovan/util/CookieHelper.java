package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

/**
 * Sets cookies for the SDK's web pages through the WebView CookieManager.
 */
public class CookieHelper {
    /**
     * Bare and dot-prefixed forms of each domain are both set.
     */
    public static final String[] ZALVOVAN_DOMAINS = {"zalvovan.net", ".zalvovan.net", "zalvovan.com", ".zalvovan.com", "zalvovan.com.cn", ".zalvovan.com.cn"};

    /** The session's common cookies on every Zalvovan domain. */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        for (String domain : ZALVOVAN_DOMAINS) setCookies(context, domain, cookies);
    }

    /** Each entry as "key=value" (a null value as empty) on the domain. */
    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        // A null map does nothing; an empty one still enables cookies and flushes.
        if (cookies == null) return;
        CookieManager manager = CookieManager.getInstance();
        // This enables cookies for every WebView of the app, not only these domains.
        manager.setAcceptCookie(true);
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            // Example: {"sid": null} is set as "sid=".
            manager.setCookie(domain, e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()));
        }
        // flush writes the cookies to storage now, not later.
        manager.flush();
    }
}
