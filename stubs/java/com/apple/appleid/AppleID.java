/*
 * Stand-in for Sign in with Apple's web authorization (appleid.apple.com, opened by the app in a browser tab): it
 * authorizes only the Apple ID that the host or a test signed in with signIn, and otherwise answers "not signed in".
 * The reply carries the user's identifier (the ID token's "sub").
 */
package com.apple.appleid;

import android.os.Handler;
import android.os.Looper;

public final class AppleID {
    public interface Callback {
        void onAuthorized(String userID);

        void onFailed(String error);
    }

    private static String userID;

    public static synchronized void signIn(String userID) { AppleID.userID = userID; }

    public static synchronized void signOut() { userID = null; }

    public static void authorize(Callback callback) {
        String user;
        synchronized (AppleID.class) { user = userID; }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user != null) callback.onAuthorized(user);
            else callback.onFailed("not signed in to an Apple ID");
        });
    }
}
