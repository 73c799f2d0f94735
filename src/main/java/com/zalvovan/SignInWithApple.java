/*
 * Wraps AppleID.authorize and remembers the last authorized user ID in a static field. Every
 * outcome, the missing-activity case included, goes through reply, which logs it and then calls
 * the listener if one was given.
 */
package com.zalvovan;

import com.apple.appleid.AppleID;
import com.zalvovan.core.ActivityManager;

/** Sign in with Apple: authorizes the player's Apple ID and keeps its user ID. */
public class SignInWithApple {
    private static final String TAG = SignInWithApple.class.getSimpleName();
    /**
     * Volatile so an ID written in the callback is visible to getUserID on any thread; a failed
     * attempt leaves the earlier ID in place.
     */
    private static volatile String userID;

    public interface AuthenticateListener { void onAuthenticated(Result result); }

    public static void authenticate(final AuthenticateListener listener) {
        // Only the activity's presence is checked; it is not passed on to AppleID.
        if (ActivityManager.getInstance().getActivity() == null) {
            reply(listener, new Result(196610, "Activity is null, Please call Session.createSession()"));
            return;
        }
        AppleID.authorize(new AppleID.Callback() {
            @Override
            public void onAuthorized(String id) {
                userID = id;
                reply(listener, new Result(0, "Success"));
            }

            @Override
            public void onFailed(String error) {
                reply(listener, new Result(196609, "Sign in with Apple is NOT Authenticated : " + error));
            }
        });
    }

    public static String getUserID() {
        return userID;
    }

    private static void reply(AuthenticateListener listener, Result result) {
        Log.d(TAG, "authenticate : " + result);
        if (listener != null) {
            listener.onAuthenticated(result);
        }
    }
}
