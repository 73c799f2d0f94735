package com.zalvovan.unity;

import static com.zalvovan.unity.NMGPGSUnity.*;
import static com.zalvovan.unity.NMGSessionUnity.*;
import static com.zalvovan.unity.NMGSignInWithAppleUnity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.reply;

import android.app.Activity;

import com.apple.appleid.AppleID;
import com.google.android.gms.games.PlayGamesStandIn;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import platformserver.PlatformServer;
import platformserver.SessionRoutes;

/** The Play Games channel through the session bridge, the PGS calls and Sign in with Apple, each from a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class NMGPGSUnityTest {
    @Before
    public void setUp() throws Exception {
        PlatformServer server = PlatformServer.start();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        // Handler numbers repeat across tests, so replies left in the list by an earlier test must
        // be gone before reply() looks for one.
        UnityPlayer.messages.clear();
        // Both accounts start signed out, so a test sees only an account it signs in itself;
        // noPlayGamesAccount and signInWithApple depend on this.
        PlayGamesStandIn.signOut();
        AppleID.signOut();
        assertTrue(nmg_session_createSession("Game"));
        nmg_session_signIn(1);
        // Setup stops here if the first sign-in fails, instead of letting every test fail later
        // for an unrelated reason.
        assertEquals(0, code(reply(1)));
    }

    /**
     * Reads result.code from a reply object; 0 is the success value every test checks for.
     */
    static int code(JSONObject o) throws Exception {
        return o.getJSONObject("result").getInt("code");
    }

    @Test
    public void connectLoadAutoSignInDisconnect() throws Exception {
        // A fresh account id on each run, so the channel link made below belongs only to this
        // test's player.
        String pgsId = "g-" + System.nanoTime();
        PlayGamesStandIn.signIn(pgsId);
        nmg_pgs_authenticate(2);
        assertEquals(0, code(reply(2)));
        nmg_session_connectToChannel(5, 3);
        assertEquals(0, code(reply(3)));
        assertEquals(pgsId, nmg_session_getChannelId(5));
        String owner = nmg_session_getPlayerId();
        // Recall reports the player already linked to the signed-in account, here the one that
        // just connected.
        nmg_pgs_recallPlayerId(4);
        assertEquals(owner, reply(4).getString("recalledPlayerId"));

        // After the reset, signing in creates a second player, while the account stays linked to
        // the first one.
        nmg_session_resetSession();
        nmg_session_signIn(5);
        assertEquals(0, code(reply(5)));
        assertNotEquals(owner, nmg_session_getPlayerId());
        nmg_session_setWorld("w-before-load"); // Recall keeps the new player
        // The account is already linked to owner, so the connect answers with a list of choices
        // instead of a plain result: entry 0 names owner, entry 1 has type 0.
        nmg_session_connectToChannel(5, 6);
        JSONArray options = reply(6).getJSONArray("channelConnectOptionList");
        assertEquals(owner, options.getJSONObject(0).getString("playerId"));
        assertEquals(0, options.getJSONObject(1).getInt("type"));
        JSONObject load = options.getJSONObject(0);
        // Choosing option 2 loads owner into the session; the world set before the load is
        // cleared.
        nmg_session_selectChannelConnectOption(2, 5, owner, pgsId, load.getString("region"), 7);
        assertEquals(0, code(reply(7)));
        assertEquals(owner, nmg_session_getPlayerId());
        assertNull(nmg_session_getWorld());
        nmg_pgs_recallPlayerId(11);
        assertEquals(owner, reply(11).getString("recalledPlayerId"));

        // Handler 8 is armed before the sign-in, so the sign-in on 9 also sends a channel sign-in
        // reply on 8 that carries channel code 5.
        nmg_session_setChannelSignIn(8);
        nmg_session_signIn(9);
        assertEquals(0, code(reply(9)));
        assertEquals(0, code(reply(8)));
        assertEquals(5, reply(8).getInt("channelCode"));
        nmg_session_disconnectFromChannel(5, 10);
        assertEquals(0, code(reply(10)));
        assertNull(nmg_session_getChannelId(5));
    }

    @Test
    public void versionLogsWaitForTheSettings() throws Exception {
        // The settings are loaded during session creation in setUp, so the remaining kits must
        // match this list exactly, in this order.
        List<String> kits = SessionRoutes.versionLogs();
        kits.removeIf("PGS"::equals); // sent by the channel's own check, once a test connects
        assertEquals(List.of("CommonWebView", "Coupon", "GameReview", "WebView"), kits);
    }

    @Test
    public void noPlayGamesAccount() throws Exception {
        nmg_session_connectToChannel(5, 2);
        // With no account signed in, both connect and authenticate fail with the same code, and
        // recall returns an empty string rather than null.
        assertEquals(196609, code(reply(2)));
        nmg_pgs_authenticate(3);
        assertEquals(196609, code(reply(3)));
        nmg_pgs_recallPlayerId(4);
        assertEquals("", reply(4).getString("recalledPlayerId"));
        assertFalse(nmg_pgs_isRunOnGooglePlayGames());
        // Declaring this system feature on the shadow package manager is enough to change the
        // answer from false to true.
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(nmg_pgs_isRunOnGooglePlayGames());
    }

    @Test
    public void signInWithApple() throws Exception {
        // Fails with the same code as a missing Play Games account until AppleID is signed in;
        // after that the user id comes back.
        nmg_signinwithapple_authenticate(2);
        assertEquals(196609, code(reply(2)));
        AppleID.signIn("apple-1");
        nmg_signinwithapple_authenticate(3);
        assertEquals(0, code(reply(3)));
        assertEquals("apple-1", nmg_signinwithapple_getUserID());
    }
}
