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
    private static final PluginManager instance = new PluginManager();
    private final List<IUIView> uiViews = new ArrayList<>();
    private final Map<String, IDeepLink> deepLinks = new HashMap<>();
    private boolean registered = false;

    public static PluginManager getInstance() {
        return instance;
    }

    /** Registers the plug-ins of the build; each plug-in adds its line here. */
    public synchronized void registerPlugins() {
        if (registered) {
            return;
        }
        registered = true;
    }

    public void addUIView(int lowerLocation, int upperLocation, IUIView uiView) {
        uiView.setLocation(lowerLocation, upperLocation);
        UIViewManager.getInstance().addUIView(lowerLocation, upperLocation, uiView);
        uiViews.add(uiView);
    }

    public void addDeepLink(String host, IDeepLink deepLink) {
        deepLinks.put(host, deepLink);
    }

    /** Hands a deep link to the plug-in that owns its host; false when none does. */
    public boolean onDeepLink(Uri uri) {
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
