/*
 * Checks session creation, sign-in and one-time-password transfer through NMGSessionUnity against
 * a local PlatformServer. The session lasts for the whole process, so the cases run in name order
 * and one case can see what an earlier one left behind; setUp only restores the settings URL, the
 * current activity and an empty message list, and each case still creates its session itself.
 */
package com.zalvovan.unity;

import static org.junit.Assert.*;
import static unityhost.Settle.reply;
import static com.zalvovan.unity.NMGSessionUnity.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

/** The session is one per process, so the cases run in name order: create, sign in, OTP. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NMGSessionUnityTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        UnityPlayer.messages.clear();
    }

    private static int code(JSONObject o) throws Exception {
        return o.getJSONObject("result").getInt("code");
    }

    @Test
    public void a_createSession() throws Exception {
        // A settings path the server does not serve makes createSession report a non-zero code to
        // handler 1.
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/missing");
        nmg_session_createSession("Game", 1);
        assertNotEquals(0, code(reply(1)));
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        // The one-argument form returns its result directly; the handler form then reports code 0
        // on handler 2.
        assertTrue(nmg_session_createSession("Game"));
        nmg_session_createSession("Game", 2);
        assertEquals(0, code(reply(2)));
        // The session's country code comes from the default Locale.
        assertEquals(java.util.Locale.getDefault().getCountry(), nmg_session_getCountryCode());
    }

    @Test
    public void b_signIn() throws Exception {
        assertTrue(nmg_session_createSession("Game"));
        nmg_session_signIn(4);
        assertEquals(0, code(reply(4)));
        String player = nmg_session_getPlayerId(), token = nmg_session_getGameToken();
        // Signing in again keeps the same player but issues a new game token.
        nmg_session_signIn(5);
        assertEquals(0, code(reply(5)));
        assertEquals(player, nmg_session_getPlayerId());
        assertNotEquals(token, nmg_session_getGameToken());
    }

    @Test
    public void c_otp() throws Exception {
        assertTrue(nmg_session_createSession("Game"));
        nmg_session_signIn(1);
        assertEquals(0, code(reply(1)));
        String owner = nmg_session_getPlayerId();
        nmg_session_issueOTP(2);
        String otp = reply(2).getString("otp");
        // The OTP issued by the signed-in player resolves to that same player.
        nmg_session_requestOTPInfo(otp, 3);
        assertEquals(owner, reply(3).getJSONObject("otpInfo").getString("playerId"));

        // After the reset there is no player until the next sign-in, which creates a new one.
        nmg_session_resetSession();
        assertNull(nmg_session_getPlayerId());
        nmg_session_signIn(4);
        assertEquals(0, code(reply(4)));
        assertNotEquals(owner, nmg_session_getPlayerId());
        // Sends an eight-digit code that can never equal the real one: if otp is "00000000", it
        // sends "00000001".
        nmg_session_copyPlayerIdWithOTP(otp.equals("00000000") ? "00000001" : "00000000", 5);
        JSONObject wrong = reply(5);
        assertNotEquals(0, code(wrong));
        // One wrong code gives a failCount of 1 in restrictOTPInput.
        assertEquals(1, wrong.getJSONObject("restrictOTPInput").getInt("failCount"));
        nmg_session_setWorld("w-before-copy");
        // The right code moves the session to owner and clears the world set just before.
        nmg_session_copyPlayerIdWithOTP(otp, 6);
        assertEquals(0, code(reply(6)));
        assertEquals(owner, nmg_session_getPlayerId());
        assertNull(nmg_session_getWorld());
        nmg_session_issueOTP(7);
        // Issuing again lists the one use of the earlier OTP in the history.
        assertEquals(1, reply(7).getJSONArray("otpAuthenticationHistoryList").length());
    }
}
