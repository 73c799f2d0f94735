/*
 * Hosts the game inside NMUnityPlayerActivity and adds hooks around its lifecycle. onCreate,
 * onPause and onResume call the NmssSa instance, AppsFlyer tracking, Facebook app-event logging
 * and the Session singleton alongside the superclass call: onCreate does its setup before
 * super.onCreate, and onPause logs deactivation after super.onPause. The static
 * underscore-prefixed methods need no instance; they reach the app through
 * UnityPlayer.currentActivity and the client from GooglePlus.getGoogleAPIClient. Achievements pass
 * through two points: _GAShowAchieve opens the achievements screen under REQUEST_ACHIEVEMENTS, and
 * onActivityResult watches that code to drop the Google Plus channel when Play Games asks for a
 * reconnect.
 */
package com.zalvovan.full2016;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.GooglePlus;
import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.impl.SessionDataManager;

import nmss.app.NmssSa;

public class UnityPlayerNativeActivity extends NMUnityPlayerActivity  {
    private static final String LOG_TAG = "CPBL";
    /**
     * Shared by the launch in _GAShowAchieve and the check in onActivityResult, so changing it in
     * only one place stops the reconnect-required disconnect from firing.
     */
    private static final int REQUEST_ACHIEVEMENTS = 8214;

    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";


    /**
     * Reads UnityPlayer's static currentActivity field, which can be null; _GAShowAchieve checks
     * for that before launching anything.
     */
    public static Activity getUnityActivity_()
    {
        return com.unity3d.player.UnityPlayer.currentActivity;
    }

    //====================================
    // Activity callback
    //====================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //========================================
        // RootDetector Init
        //========================================
        NmssSa.getInstObj().init(this, null);

        //====================================
        // UIViewActivity 기본 테마 설정
        //====================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Only set on API 21 and above; on older releases the field keeps whatever value
            // Configuration already holds.
            Configuration.UIVIEW_DEFAULT_THEME = android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
        }

        //====================================
        // AppsFlyer
        //====================================
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), APPSFLYER_DEV_KEY);

        //=========================================
        // 마지막에 super class의 onCreate를 호출
        //=========================================
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        //==========================
        // RootDetector Pause
        //==========================
        NmssSa.getInstObj().onPause();

        //==========================
        // super class의 메소드 호출
        //==========================
        super.onPause();

        // Runs after super.onPause and pairs with activateApp at the end of onResume, so Facebook
        // sees one activate and one deactivate per foreground period.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        //============================
        // Language Setting
        //============================
        SessionDataManager.setDefaultLanguage(
                getApplicationContext(),
                java.util.Locale.getDefault().toString()
        );
        // The default language is stored first, from Locale.toString (for example "ko_KR" for
        // Korean in Korea), whether or not a Session exists yet; the session steps below are
        // skipped while getInstance returns null.
        if (Session.getInstance() != null) {

            Session.getInstance().onResume();

            // Reads the current language and sets it straight back, re-applying it after the
            // session has resumed.
            Configuration.Language language = Configuration.getLanguage();
            Configuration.setLanguage(language);
        }


        //==========================
        // RootDetector Resume
        //==========================
        NmssSa.getInstObj().onResume();

        //==========================
        // super class의 메소드 호출
        //==========================
        super.onResume();

        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        //====================================================================
        // orientation change 일때 호출할 super class의 메소드 (지우지 말것)
        //====================================================================
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result, including ones not handled below, for example "requestCode : 8214 /
        // resultCode : " followed by the Play Games code.
        Log.d(LOG_TAG, "onActivityResult() requestCode : " + requestCode + " / resultCode : " + resultCode);

        //============================
        // UI 액티비티 생명주기 이벤트
        //============================
        // 업적 UI 종료 후 로그아웃 결과면 채널 연결 해제
        if(requestCode==REQUEST_ACHIEVEMENTS && resultCode==GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
            // Only this request code combined with RESULT_RECONNECT_REQUIRED triggers the disconnect. Other
            // results from the achievements screen are passed on untouched.
            DisconnectFromChannel(Channel.GooglePlus);
        }
        // Every result is forwarded to the session, including the achievements result that has
        // just triggered a disconnect.
        if (Session.getInstance() != null) {
            Session.getInstance().onActivityResult(requestCode, resultCode, data);
            }

    }

    //========================================
    // RootDetector
    //========================================
    static public void _NmssSaRun()
    {
        // Passes the value from nm_session_getPlayerID to NmssSa's run.
        NmssSa.getInstObj().run(nm_session_getPlayerID());
    }
    static public String _NmssSaGetCertValue(String strToken)
    {
        // Returns NmssSa's value for the given token without changing it.
        String result = NmssSa.getInstObj().getCertValue(strToken);

        return result;
    }
    static public void _NmssSaDetectApkIntgError(boolean bShowMsgBox, boolean bExit)
    {
        // Both flags are passed through to NmssSa as given.
        NmssSa.getInstObj().detectApkIntgError(bShowMsgBox, bExit);
    }

    //========================================
    // Google Achievement
    //========================================
    static public void _GAIncremant(String AchievementID, int IncrementCount)
    {
        Log.d(LOG_TAG, "_GAIncremant() AchievementID : " + AchievementID + " / IncrementCount : " + IncrementCount);

        // A null client or one that is not connected only logs an error and returns; nothing is
        // queued or retried, so the increment is lost.
        GoogleApiClient gac = GooglePlus.getGoogleAPIClient();
        if( gac == null ){
            Log.e(LOG_TAG, "[_GAIncremant] GoogleApiClient is Null!");
        }else{
            if( !gac.isConnected()){
                Log.e(LOG_TAG, "[_GAIncremant] GoogleApiClient is not Connected!");
            }else{
                // Adds IncrementCount steps to the achievement without waiting for a result.
                Games.Achievements.increment(gac, AchievementID, IncrementCount);

            }
        }
    }

    static public void _GAUnlock(String AchievementID)
    {
        Log.d(LOG_TAG, "_GAIncremant() AchievementID : " + AchievementID );

        // Same guard as _GAIncremant: with no connected client the unlock is only logged, not
        // sent.
        GoogleApiClient gac = GooglePlus.getGoogleAPIClient();
        if( gac == null ){
            Log.e(LOG_TAG, "[_GAIncremant] GoogleApiClient is Null!");
        }else{
            if( !gac.isConnected()){
                Log.e(LOG_TAG, "[_GAIncremant] GoogleApiClient is not Connected!");
            }else{
                Games.Achievements.unlock(gac, AchievementID);
            }
        }
    }

    static public void _GAShowAchieve()
    {
        Log.d("[KBO]", "_GAShowAchieve()");
        GoogleApiClient gac = GooglePlus.getGoogleAPIClient();
        if( gac == null ){
            Log.e("[KBO]", "[_GAShowAchieve] GoogleApiClient is Null!");
        }else{
            if( !gac.isConnected()){
                Log.e("[KBO]", "[_GAShowAchieve] GoogleApiClient is not Connected!");
            }else{
                Activity activity = getUnityActivity_();
                if (activity == null) {
                    Log.e("[KBO]", "[_GAShowAchieve] UnityActivity is Null!");
                } else {
                    // Launched from the Unity activity rather than from this instance; the result
                    // comes back through that activity's onActivityResult under
                    // REQUEST_ACHIEVEMENTS.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gac), REQUEST_ACHIEVEMENTS);
                }
            }
        }
    }

    private void DisconnectFromChannel(Channel channel) {
        // The listener only logs the outcome; a failed disconnect leaves the session as it was.
        Session.DisconnectFromChannelListener listener = new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                if (result.isSuccess()) {
                    Log.i(LOG_TAG, "[Success] Google Achievement Logout");

                } else {
                    Log.e(LOG_TAG, "[Failed] Google Achievement Logout");
                }
            }
        };

        // The only caller is onActivityResult, which runs this before its own null check.
        if (Session.getInstance() != null) {
            Session.getInstance().disconnectFromChannel(channel, listener);
        }
    }

    // ----------------------------------------------------------------------------------------------------------
    // AppFlyer
    // ----------------------------------------------------------------------------------------------------------
    static public void _AFSendEvent(String p_szEvtName)
    {
        // Sends the event under the given name with no event values, using the Unity activity's
        // application context.
        AppsFlyerLib.getInstance().trackEvent(getUnityActivity_().getApplicationContext(), p_szEvtName, null);
    }

    static public void _AFSendPurchaseEvent(float revenue , String currency)
    {
        // 固定回傳台幣

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The float revenue is boxed to a Float under the af_revenue key.
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", "TWD");

        AppsFlyerLib.getInstance().trackEvent(getUnityActivity_().getApplicationContext(), "AFEventPurchase", eventValue);
    }
}
