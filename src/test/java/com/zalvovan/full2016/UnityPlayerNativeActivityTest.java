/*
 * Drives UnityPlayerNativeActivity through the static entry points a Unity game calls, checking
 * what reaches AppEventsLogger, AppsFlyerLib, the Play Games achievements screen and the
 * UnityPlayer message list. Answers to the game come back as UnityPlayer messages, which await
 * finds by prefix through Settle.message. setUp clears that list, so messages left by an earlier
 * test cannot match. In lifecycleAndAchievements the order matters: the session, sign-in, Play
 * Games sign-in and channel connection all come before the achievement calls.
 */
package com.zalvovan.full2016;

import static com.zalvovan.full2016.UnityPlayerNativeActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.android.gms.games.PlayGamesStandIn;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import platformserver.PlatformServer;
import unityhost.Settle;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    private static String await(String prefix) {
        return Settle.message(m -> m.startsWith(prefix));
    }

    @Before
    public void setUp() throws Exception {
        ConfigurationImpl.getInstance().setGMC2Url(PlatformServer.start().url());
        UnityPlayer.messages.clear();
    }

    /** Start, achievements for the Play Games account, sign-out in the achievements screen, pause. */
    @Test
    public void lifecycleAndAchievements() throws Exception {
        ActivityController<UnityPlayerNativeActivity> c = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        ShadowActivity a = shadowOf(c.get());
        // setup takes the activity through its start, which logs activateApp with the package
        // name.
        assertTrue(AppEventsLogger.events.contains("activateApp " + c.get().getPackageName()));
        _GAShowAchieve();
        // Before any Play Games sign-in, asking for achievements starts no activity.
        assertNull(a.getNextStartedActivityForResult());
        c.get().onActivityResult(8214, 10001, null);   // signed out in the achievements screen, before the session
        assertTrue(nm_session_createSession("Game"));
        nm_session_signIn(1);
        // The prefix ends in the request id 1 passed to signIn followed by $, so it matches only
        // this call's answer.
        await("Game|nm_session_signIn_callback|1$");
        PlayGamesStandIn.signIn("g-u1");
        nm_session_connectToChannel(5, 2);
        // Connecting channel 5 with request id 2 must answer with the success fields checked at
        // the end of the message.
        assertTrue(await("Game|nm_session_connectToChannel_callback|2$").endsWith("$0$7$Success$0$"));
        // Increments to one achievement add up: 2 and 3 give the 5 steps found in the screen's
        // steps bundle, and a2 appears in the unlocked list.
        _GAIncremant("a1", 2);
        _GAIncremant("a1", 3);
        _GAUnlock("a2");
        _GAShowAchieve();
        ShadowActivity.IntentForResult shown = a.getNextStartedActivityForResult();
        assertEquals(8214, shown.requestCode);
        assertEquals(5, shown.intent.getBundleExtra("steps").getInt("a1"));
        assertEquals("[a2]", shown.intent.getStringArrayListExtra("unlocked").toString());
        // the user signs out of Play Games in the achievements screen, which answers RESULT_RECONNECT_REQUIRED
        PlayGamesStandIn.signOut();
        // Hands the screen's answer to the activity; idling the main looper then lets the sign-out
        // handling run, after which channel 5 has no id.
        a.receiveResult(shown.intent, 10001, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nm_session_getChannelID(5));
        // Pausing logs deactivateApp with the package name.
        c.pause();
        assertTrue(AppEventsLogger.events.contains("deactivateApp " + c.get().getPackageName()));
    }

    /** AppsFlyer events carry the fixed TWD currency. */
    @Test
    public void appsFlyer() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        _AFSendEvent("af_login");
        _AFSendPurchaseEvent(30.5f, "USD");
        // The purchase event records TWD although USD was passed, together with the revenue.
        assertEquals("YOUR_APPSFLYER_DEV_KEY|AFEventPurchase|{af_currency=TWD, af_revenue=30.5}", AppsFlyerLib.events.get(AppsFlyerLib.events.size() - 1));
    }
}
