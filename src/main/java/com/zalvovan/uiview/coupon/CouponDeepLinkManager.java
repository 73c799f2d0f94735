/*
 * Builds deep-link URIs on a scheme made from the configured game code and launches them as view
 * intents. getRewardedUri produces a fixed purchase result link on the "nm" scheme. getPurchaseUri
 * produces an "nmiap" purchase request carrying market, game, product, player, tracking, mode and
 * callback parameters, plus every cached network extension entry and, when present, the world ID.
 * startDeepLink sends either kind of URI to whatever activity handles it.
 */
package com.zalvovan.uiview.coupon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class CouponDeepLinkManager
{
    private static final String TAG = CouponDeepLinkManager.class.getName();

    public static Uri getRewardedUri()
    {
        // nm{GAMECODE}
        // app.event.manager/purchase?resultCode=0
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");

        Uri uri = builder.build();

        Log.i(TAG, uri.toString());

        return uri;
    }

    public static Uri getPurchaseUri(String trackingId, String productCode)
    {
        // nmiap{GAMECODE}
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        // The callback value matches the authority and path that getRewardedUri builds, without
        // the scheme.
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached entry becomes one more query parameter. appendQueryParameter adds rather
        // than replaces, so a cached key equal to a fixed name such as "gameCode" produces a
        // second value.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (null != keys)
        {
            for (String key : keys)
            {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }

        String worldId = SessionImpl.getInstance().getWorld();
        // worldId is added only when the session world is non-null and non-empty.
        if (false == TextUtils.isEmpty(worldId))
        {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static void startDeepLink(Uri uri)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        Context context = ActivityManager.getInstance().getApplicationContext();
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // When no app handles the scheme, the stack trace is printed and the call returns
            // normally, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    public static String getScheme()
    {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme()
    {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }
}
