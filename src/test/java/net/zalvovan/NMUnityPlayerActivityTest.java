/*
 * Drives the older nm_* bridge in NMUnityPlayerActivity, whose callbacks reach UnityPlayer as
 * "Game|nm_session_<method>_callback|<fields>" with the fields joined by '$'. reply() waits for
 * the callback of one method and handler and splits its payload, and signIn() empties the message
 * list and checks the whole success payload. The session is shared by the process, so the cases
 * run in name order; options such as the language, the OTP length and lifetime, and the HTTP
 * timeout are set through the same static calls before the request they affect.
 */
package net.zalvovan;

import static net.zalvovan.NMUnityPlayerActivity.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.gms.games.PlayGamesStandIn;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformserver.NetRoutes;
import platformserver.PlatformServer;
import unityhost.Settle;

/** The nm_* bridge over the old API's adapters; one session per process, so the cases run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NMUnityPlayerActivityTest {
    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationImpl.getInstance().setGMC2Url(PlatformServer.start().url());
        assertTrue(nm_session_createSession("Game"));
    }

    /** The '$' fields of the callback to handler h, waiting for the server's replies; [3] is the result code. */
    private static String[] reply(String method, int h) throws Exception {
        // The '$' after the handler keeps handler 1 from matching the callback of handler 10.
        String prefix = "Game|nm_session_" + method + "_callback|" + h + "$";
        String m = Settle.message(x -> x.startsWith(prefix));
        // The limit -1 keeps trailing empty fields: the sign-in payload ends in '$', which gives
        // the eighth, empty entry signIn expects.
        return m.substring(m.lastIndexOf('|') + 1).split("\\$", -1);
    }

    private static void signIn(int h) throws Exception {
        UnityPlayer.messages.clear();
        nm_session_signIn(h);
        // Index 3 is the result code, "0" on success, as in the later checks.
        assertArrayEquals(new String[]{"" + h, "15", "ZALVOVAN_DOMAIN", "0", "7", "Success", "0", ""}, reply("signIn", h));
    }

    @Test
    public void a_channels() throws Exception {
        signIn(1);
        nm_session_connectToChannel(99, 2);
        // An unknown channel number fails, and field 5 carries the message text.
        assertEquals("Unknown channel : EveryZalvovan", reply("connectToChannel", 2)[5]);
        PlayGamesStandIn.signIn("g-b1");
        nm_session_connectToChannel(5, 3);
        assertEquals("0", reply("connectToChannel", 3)[3]);
        assertEquals("g-b1", nm_session_getChannelID(5));
        // another player on this device is offered g-b1's owner (Load, 2) and Cancel (0)
        String owner = nm_session_getPlayerID();
        nm_session_resetSession();
        signIn(4);
        nm_session_connectToChannel(5, 5);
        String[] f = reply("connectToChannel", 5);
        // Field 6 is the option count, here 2; the option entries start at field 7.
        assertEquals("2", f[6]);
        assertArrayEquals(new String[]{"2", "32", owner, "5", "4", "g-b1"}, java.util.Arrays.copyOfRange(f, 7, 13));
        // Choosing option 0 keeps the current player and reports code 0.
        nm_session_selectChannelConnectOption(0, 5, null, "g-b1", null, 6);
        assertEquals("0", reply("selectChannelConnectOption", 6)[3]);
        nm_session_disconnectFromChannel(5, 7);
        assertEquals("0", reply("disconnectFromChannel", 7)[3]);
        assertNull(nm_session_getChannelID(5));
        // Signs the account out so later cases in this process do not see it.
        PlayGamesStandIn.signOut();
    }

    @Test
    public void b_otp() throws Exception {
        signIn(1);
        nm_configuration_setOTPLength(6);
        // With a length of 6 the OTP is six digits; with a lifetime of 2 it has expired after the
        // 2100 ms sleep, so the lookup reports a non-zero code.
        nm_configuration_setOTPLifeCycle(2);
        nm_session_issueOTP(2);
        String otp = reply("issueOTP", 2)[7];
        assertTrue(otp, otp.matches("\\d{6}"));
        Thread.sleep(2100); // past its life
        nm_session_requestOTPInfo(otp, 5);
        assertNotEquals("0", reply("requestOTPInfo", 5)[3]);
    }

    @Test
    public void c_cipher() throws Exception {
        nm_session_resetSession();
        assertNull(nm_cipher_encrypt("text", 0));   // no cipher data until the sign-in
        signIn(1);
        for (int type = 0; type < 2; type++) {
            // Both cipher types must round-trip text holding non-ASCII characters and the '$'
            // field separator.
            String secret = nm_cipher_encrypt("클리어 $ text", type);
            assertNotEquals("클리어 $ text", secret);
            assertEquals("클리어 $ text", nm_cipher_decrypt(secret, type));
        }
        // The cipher data is "1$32$<32 hex digits>$32$<32 hex digits>$", with a trailing '$'.
        assertTrue(nm_session_getCipherData(1).matches("1\\$32\\$\\p{XDigit}{32}\\$32\\$\\p{XDigit}{32}\\$"));
        // A string that encrypt did not produce decrypts to null.
        assertNull(nm_cipher_decrypt("bm90IGJsb2Nrcw==", 1));
    }

    @Test
    public void d_configuration() {
        // The language starts at 3, and setting n reads back n % 16, so n = 16 reads back 0.
        assertEquals(3, nm_configuration_getLanguage());
        for (int n = 0; n <= 16; n++) {
            nm_configuration_setLanguage(n);
            assertEquals(n % 16, nm_configuration_getLanguage());
        }
        // Sets the language back to the starting value.
        nm_configuration_setLanguage(3);
    }

    @Test
    public void e_gameLogAndDevice() throws Exception {
        signIn(1);
        NetRoutes.GAME_LOGS.clear();
        nm_log_sendGameLog(3, 301, "pc-9", "{\"stage\":4}");
        // The game log is sent in the background, so the test polls until the server has one.
        Settle.until(() -> !NetRoutes.GAME_LOGS.isEmpty());
        assertEquals(nm_session_getPlayerID(), NetRoutes.GAME_LOGS.get(0).getString("playerId"));
        // The data string arrives at the server as a JSON object, together with the current
        // player's id.
        assertEquals(4, NetRoutes.GAME_LOGS.get(0).getJSONObject("data").getInt("stage"));
        // The device key is 32 characters long; the time zone is the default zone's id.
        assertEquals(32, nm_util_getNMDeviceKey().length());
        assertEquals(java.util.TimeZone.getDefault().getID(), nm_util_getTimeZone());
    }

    @Test
    public void f_httpTimeOut() throws Exception {
        nm_configuration_setHttpTimeOutSec(1);
        signIn(1);
        // The 1500 ms delay is longer than the 1 s timeout set before the sign-in.
        PlatformServer.slow(1500); // the session's requests give up before the server answers
        nm_session_issueOTP(2);
        String[] f = reply("issueOTP", 2);
        // The delay is cleared before the assertion, so a failing check does not leave the server
        // slow.
        PlatformServer.slow(0);
        assertEquals("65540", f[3]);
    }
}
