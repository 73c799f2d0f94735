/*
 * Forwards sign-in to SignInWithApple. authenticate passes a null listener when handlerNum is 0
 * and otherwise sends the Result with handlerNum through NMGUnityPlayer.sendMessage, while
 * getUserID logs the ID it reads and returns it unchanged.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.SignInWithApple;

public class NMGSignInWithAppleUnity {

	private static final String TAG = NMGSignInWithAppleUnity.class.getSimpleName();
	public static final String VERSION = "4.10.0.1.1";

	/**
	 * handlerNum 0 means no reply message is ever sent for this request.
	 */
	public static void nmg_signinwithapple_authenticate(final int handlerNum) {
		Log.i(TAG, "nmg_signinwithapple_authenticate");
		if (handlerNum == 0) {
			SignInWithApple.authenticate(null);
		} else {
			SignInWithApple.authenticate(new SignInWithApple.AuthenticateListener() {
				@Override
				public void onAuthenticated(Result result) {
					NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
				}
			});
		}
	}

	public static String nmg_signinwithapple_getUserID() {
		Log.i(TAG, "nmg_signinwithapple_getUserID");
		String userID = SignInWithApple.getUserID();
		Log.d(TAG, "userID : " + userID);
		return userID;
	}

}
