package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;

/**
 * A UI plug-in: shown by index through UIViewManager, told of session events and the activity lifecycle.
 */
public interface IUIView {
    void setLocation(int lowerLocation, int upperLocation);
    /**
     * Called by index through UIViewManager; listener receives the view's outcome.
     */
    void show(int location, UIView.UIViewListener listener);
    void close();
    void onCreatedSession();
    void onInitializedSession();
    void onSignedSession();
    void onUpdatedSession(int updateType);
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * The arrays here carry no nullability marking, unlike IChannel's.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
