/*
 * Stand-in for the Unity engine's player class (unity-classes.jar, which no registry serves). It holds the
 * current activity and, in place of the engine's C# side, prints each UnitySendMessage call and keeps it so that
 * the Unity host and the tests can read what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "gameObject|method|message". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "|" + methodName + "|" + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
