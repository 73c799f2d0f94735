/*
 * Stand-in for the Unity engine's player activity (unity-classes.jar). It is a plain Activity whose onCreate
 * makes it the current activity, as the engine's does; it shows no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
