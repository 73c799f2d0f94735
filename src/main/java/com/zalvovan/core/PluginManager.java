package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the SDK's plug-ins: registerPlugins() adds each plug-in in the build once, at createSession.
 * UI plug-ins get their index range in UIViewManager, the session events and the activity lifecycle; deep-link
 * plug-ins get the links (nm<gameCode>://<host>/...) whose host they own.
 */
public class PluginManager {
    /**
     * One shared registry, filled by registerPlugins() and then fed the session and lifecycle
     * events.
     */
    private static final PluginManager instance = new PluginManager();
    private final List<IUIView> uiViews = new ArrayList<>();
    private final Map<String, IDeepLink> deepLinks = new HashMap<>();
    private boolean registered = false;

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * The optional plug-in modules: class name, UI index range (lower, upper; 0, 0 for none) and deep-link host
     * (null for none). Each module adds its line; a module left out of the build is skipped.
     */
    private static final Object[][] PLUGINS = {
            {"com.zalvovan.uiview.WebViewPlugin", 6500, 6599, "promotion"},
            {"com.zalvovan.uiview.Coupon", 2000, 2099, null},
            {"com.zalvovan.uiview.GameReview", 3000, 3099, null},
            {"com.zalvovan.uiview.CommonWebView", 5000, 5099, "commonwebview"},
            {"com.zalvovan.uiview.TermsOfService", 5100, 5199, "termsofservice"},
            {"com.zalvovan.pgs.PGSImpl", 0, 0, null},
            {"com.zalvovan.pgs.PGSGooglePlayGames", 0, 0, null},
    };

    /** Registers the plug-ins of the build, each through its static getInstance() or else a new instance. */
    public synchronized void registerPlugins() {
        if (registered) {
            return;
        }
        // Set before the loop, so a reflection failure part-way leaves the remaining plug-ins
        // unregistered for good. A second call does nothing, and push notifications are
        // initialized once.
        registered = true;
        for (Object[] plugin : PLUGINS) {
            Object instance;
            try {
                Class<?> pluginClass = Class.forName((String) plugin[0]);
                try {
                    // A public static getInstance() is called with no receiver, so the plug-in
                    // shares its singleton with other callers.
                    instance = pluginClass.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    // Without getInstance(), the class needs an accessible no-argument
                    // constructor.
                    instance = pluginClass.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // A module left out of the build is skipped quietly.
                continue;
            } catch (ReflectiveOperationException e) {
                // Any other reflection failure, such as getInstance() throwing or no usable
                // constructor, stops registration.
                throw new IllegalStateException("plug-in " + plugin[0], e);
            }
            // One instance can take several roles: UI view, channel and deep-link owner.
            if (instance instanceof IUIView) {
                addUIView((Integer) plugin[1], (Integer) plugin[2], (IUIView) instance);
            }
            if (instance instanceof com.zalvovan.plugin.IChannel) {
                ChannelManager.getInstance().addChannel((com.zalvovan.plugin.IChannel) instance);
            }
            // The deep link is registered only when the table gives a host.
            if (instance instanceof IDeepLink && plugin[3] != null) {
                addDeepLink((String) plugin[3], (IDeepLink) instance);
            }
        }
        // Runs after every plug-in is registered, and only on the first call.
        com.zalvovan.pushnotification.PushNotification.INSTANCE.initialize(ActivityManager.getInstance().getApplicationContext());
    }

    public void addUIView(int lowerLocation, int upperLocation, IUIView uiView) {
        uiView.setLocation(lowerLocation, upperLocation);
        UIViewManager.getInstance().addUIView(lowerLocation, upperLocation, uiView);
        // Events go to the UI plug-ins in registration order, which is the table's order.
        uiViews.add(uiView);
    }

    public void addDeepLink(String host, IDeepLink deepLink) {
        // A second plug-in for the same host replaces the first.
        deepLinks.put(host, deepLink);
    }

    /** Hands a deep link to the plug-in that owns its host; false when none does. */
    public boolean onDeepLink(Uri uri) {
        // The host must match exactly, case included. A link with no host finds no owner.
        IDeepLink deepLink = uri != null ? deepLinks.get(uri.getHost()) : null;
        if (deepLink == null) {
            return false;
        }
        deepLink.onDeepLink(uri);
        return true;
    }

    public void onCreatedSession() { for (IUIView v : uiViews) v.onCreatedSession(); }
    public void onInitializedSession() { for (IUIView v : uiViews) v.onInitializedSession(); }
    public void onSignedSession() { for (IUIView v : uiViews) v.onSignedSession(); }
    public void onUpdatedSession(int updateType) { for (IUIView v : uiViews) v.onUpdatedSession(updateType); }
    public void onResume() { for (IUIView v : uiViews) v.onResume(); }
    public void onPause() { for (IUIView v : uiViews) v.onPause(); }
    public void onStop() { for (IUIView v : uiViews) v.onStop(); }
    public void onDestroy() { for (IUIView v : uiViews) v.onDestroy(); }
    public void onConfigurationChanged(Configuration newConfig) { for (IUIView v : uiViews) v.onConfigurationChanged(newConfig); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { for (IUIView v : uiViews) v.onActivityResult(requestCode, resultCode, data); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { for (IUIView v : uiViews) v.onRequestPermissionsResult(requestCode, permissions, grantResults); }
}
