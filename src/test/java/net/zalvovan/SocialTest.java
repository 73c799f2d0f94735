package net.zalvovan;

import static net.zalvovan.NMUnityPlayerActivity.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.plus.Plus;
import com.kakao.api.Kakao;
import com.nhn.android.naverlogin.OAuthLogin;
import com.tencent.msdk.api.WGPlatform;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;
import platformserver.SocialRoutes;
import unityhost.Settle;

/** The nm_* social bridges on the SDK stand-ins; player IDs come from the server's channel links. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * The '$' on both sides stop a code from matching inside a longer number; "$196609$" cannot
     * match inside "$1966090$".
     */
    private static final String IMAGE = "calls/social.png", OK = "$0$7$Success$", NOT_CONNECTED = "$196609$";
    /**
     * The player that setUp signed in; profiles and inviter lists are expected to name it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        PlatformServer server = PlatformServer.start();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        UnityPlayer.messages.clear();
        nm_session_createSession("Game");
        nm_session_resetSession(); // a new player for each case
        nm_session_signIn(1);
        assertTrue(reply(1).contains(OK));
        me = nm_session_getPlayerID();
    }

    /** The payload sent to Unity for handlerNum h, once the stand-ins and the server have answered. */
    private static String reply(int h) throws Exception {
        // The limit 3 keeps the payload whole as the third part, and the trailing '$' keeps
        // handler 1 from matching handler 12.
        String m = Settle.message(x -> x.split("\\|", 3)[2].startsWith(h + "$"));
        // Removing the message makes replies single-use and lets the tests collect several in any
        // order.
        UnityPlayer.messages.remove(m);
        return m;
    }

    @Test
    public void facebook() throws Exception {
        com.facebook.Session.setTestUser("{\"id\":\"fb-me\",\"name\":\"Me\"}");
        com.facebook.Session.addTestFriend("{\"id\":\"fb-a\",\"name\":\"A\"}");
        com.facebook.Session.addTestFriend("{\"id\":\"fb-b\",\"name\":\"B\"}");
        // Ties fb-me to the signed-in player, while linkNewPlayer creates another player for fb-a
        // and returns its id.
        SocialRoutes.linkSignedIn(1, "fb-me");
        String a = SocialRoutes.linkNewPlayer(1, "fb-a");
        nm_facebook_requestMyProfile(2);
        assertTrue(reply(2).endsWith(OK + "32$" + me + "$5$fb-me$2$Me$"));
        nm_facebook_requestFriends(3);
        // A linked friend carries its playerID; fb-b has no link, so its entry has only the
        // facebookID.
        assertTrue(reply(3).contains("[{\"playerID\":\"" + a + "\",\"facebookID\":\"fb-a\",\"name\":\"A\"},{\"facebookID\":\"fb-b\""));

        nm_facebook_postPhoto("hi", IMAGE, 4);
        assertTrue(reply(4).contains("(#200)")); // no publish_actions yet
        nm_facebook_addpermissions("[\"publish_actions\"]");
        nm_facebook_postPhoto("hi", IMAGE, 5);
        // A missing image file fails with "(#324)" even after the permission was added.
        nm_facebook_postPhoto("hi", "calls/missing.png", 6);
        nm_facebook_postStatusUpdate("hi", "n", null, "http://x", null, null, 7);
        nm_facebook_postStatusUpdateWithName("n", null, "http://x", null, null, "{\"level\":3}", 8);
        // All four calls are made before any reply is read; reply() finds each by handler,
        // whatever order they arrived in.
        assertTrue(reply(5).endsWith(OK) && reply(6).contains("(#324)") && reply(7).endsWith(OK) && reply(8).endsWith(OK));

        nm_facebook_inviteFriends("play", "Invite", 9);
        // The invite lists both friends.
        assertTrue(reply(9).endsWith(OK + "2$45$[{\"facebookID\":\"fb-a\"},{\"facebookID\":\"fb-b\"}]$"));
        // Switching the test user to fb-b makes me show up as fb-b's inviter.
        com.facebook.Session.setTestUser("{\"id\":\"fb-b\",\"name\":\"B\"}");
        nm_facebook_requestInviters(10);
        assertTrue(reply(10).contains("[{\"playerID\":\"" + me + "\",\"facebookID\":\"fb-me\",\"name\":\"Me\"}]"));
        nm_facebook_deleteInviters("[\"" + me + "\"]", 11);
        assertTrue(reply(11).endsWith(OK));
        nm_facebook_requestInviters(12);
        // After the delete the inviter list is empty, which ends the payload with "0$".
        assertTrue(reply(12).endsWith(OK + "0$"));
    }

    @Test
    public void kakao() throws Exception {
        Kakao.setTestUser("{\"user_id\":\"k-me\",\"nickname\":\"Me\",\"hashed_talk_user_id\":\"h\"}");
        Kakao.addTestFriend("{\"user_id\":\"k-a\",\"nickname\":\"A\"}");
        // k-b blocks messages, so sending to k-b fails with a reply mentioning "blocked", and k-b
        // is reported with messageBlocked true.
        Kakao.addTestFriend("{\"user_id\":\"k-b\",\"nickname\":\"B\",\"message_blocked\":true}");
        SocialRoutes.linkSignedIn(2, "k-me");
        String a = SocialRoutes.linkNewPlayer(2, "k-a");
        nm_kakao_requestMyProfile(2);
        assertTrue(reply(2).endsWith(OK + "32$" + me + "$4$k-me$2$Me$0$$1$h$false$true$"));
        nm_kakao_requestFriends(3);
        String f = reply(3);
        assertTrue(f.contains("$1$") && f.contains("{\"playerID\":\"" + a + "\",\"kakaoUserID\":\"k-a\"") && f.contains("\"k-b\",\"nickname\":\"B\",\"messageBlocked\":true"));

        nm_kakao_sendMessage("k-a", "t1", "game://", "{\"n\":\"x\"}", 4);
        nm_kakao_sendMessageWithBitmap("k-a", "t1", IMAGE, "game://", null, 5);
        nm_kakao_sendMessage("k-b", "t1", "game://", null, 6);
        nm_kakao_postStory(IMAGE, "hi", "game://", 7);
        assertTrue(reply(4).endsWith(OK) && reply(5).endsWith(OK) && reply(6).contains("blocked") && reply(7).endsWith(OK));
        // After unregister the account counts as not connected, so the next profile request
        // reports NOT_CONNECTED.
        nm_kakao_unregister(8);
        assertTrue(reply(8).endsWith(OK));
        nm_kakao_requestMyProfile(9);
        assertTrue(reply(9).contains(NOT_CONNECTED));
    }

    @Test
    public void naverAndGooglePlus() throws Exception {
        OAuthLogin.setTestUser("{\"id\":\"n-me\",\"email\":\"me@x\",\"gender\":\"F\"}");
        SocialRoutes.linkSignedIn(7, "n-me");
        nm_naver_requestMyProfile(2);
        assertTrue(reply(2).endsWith(OK + "32$" + me + "$4$n-me$0$$4$me@x$0$$0$$1$"));

        // The profile calls below are made with PlayGamesStandIn signed in; notConnected signs it
        // out and expects NOT_CONNECTED.
        PlayGamesStandIn.signIn("g-me");
        Plus.setTestPerson("{\"id\":\"g-me\",\"displayName\":\"Me\",\"gender\":0}");
        Plus.addTestFriend("{\"id\":\"g-a\",\"gender\":1}");
        Plus.addTestFriend("{\"id\":\"g-b\"}");
        SocialRoutes.linkSignedIn(5, "g-me");
        String a = SocialRoutes.linkNewPlayer(5, "g-a");
        nm_googlePlus_requestMyProfile(3);
        assertTrue(reply(3).endsWith(OK + "32$" + me + "$4$g-me$2$Me$0$$0$"));
        nm_googlePlus_requestFriends(4);
        // Friends come as the linked list, then the count 1 and the unlinked list, where g-b with
        // no gender is reported as 2.
        assertTrue(reply(4).endsWith("[{\"playerID\":\"" + a + "\",\"googlePlusID\":\"g-a\",\"gender\":1}]$1$35$[{\"googlePlusID\":\"g-b\",\"gender\":2}]$"));
    }

    @Test
    public void everyZalvovanQQWeChatMSDK() throws Exception {
        // ez-a and ez-b are given as one comma-separated friend string.
        SocialRoutes.addEveryZalvovanUser("ez-me", "Me", null, "hello", "ez-a,ez-b");
        SocialRoutes.linkSignedIn(0, "ez-me");
        String a = SocialRoutes.linkNewPlayer(0, "ez-a");
        nm_everyZalvovan_requestMyProfile(2);
        assertTrue(reply(2).endsWith(OK + "32$" + me + "$5$ez-me$2$Me$0$$0$$5$hello$"));
        nm_everyZalvovan_requestFriends(3);
        assertTrue(reply(3).endsWith("[{\"playerID\":\"" + a + "\",\"everyZalvovanID\":\"ez-a\"}]$1$28$[{\"everyZalvovanID\":\"ez-b\"}]$"));

        // With login type 2 the QQ calls answer and the WeChat profile reports NOT_CONNECTED; type
        // 1 below is what makes the WeChat profile answer.
        WGPlatform.setTestLogin(2, "{\"openId\":\"q-me\",\"gender\":\"1\",\"distance\":1.5,\"timestamp\":7}");
        WGPlatform.addTestFriend("{\"openId\":\"q-a\"}");
        SocialRoutes.linkSignedIn(9, "q-me");
        nm_qq_requestMyProfile(4);
        assertTrue(reply(4).contains(OK + "32$" + me + "$4$q-me$0$$0$$0$$0$$1$1$0$$0$$1.5$false$7$"));
        nm_qq_requestFriends(5);
        assertTrue(reply(5).contains(OK + "0$1$"));
        nm_weChat_requestMyProfile(6);
        assertTrue(reply(6).contains(NOT_CONNECTED));
        String pf = nm_msdk_getPf("");
        // getPf("") is the base value and getPf("x") appends "-x" to it.
        assertTrue(pf.startsWith("desktop_m_qq") && nm_msdk_getPf("x").equals(pf + "-x") && nm_msdk_getPayToken() != null);

        WGPlatform.setTestLogin(1, "{\"openId\":\"w-me\"}");
        nm_weChat_requestMyProfile(7);
        assertTrue(reply(7).contains(OK + "0$$4$w-me$"));
        assertNotNull(nm_msdk_getPfKey());
    }

    @Test
    public void notConnected() throws Exception {
        // Every account is cleared, so each of the seven calls below must report NOT_CONNECTED.
        com.facebook.Session.setTestUser(null);
        Kakao.setTestUser(null);
        OAuthLogin.setTestUser(null);
        PlayGamesStandIn.signOut();
        WGPlatform.setTestLogin(0, null);
        nm_facebook_requestFriends(2);
        nm_kakao_requestFriends(3);
        nm_naver_requestMyProfile(4);
        nm_googlePlus_requestFriends(5);
        nm_everyZalvovan_requestMyProfile(6);
        nm_qq_requestFriends(7);
        nm_weChat_requestMyProfile(8);
        for (int h = 2; h <= 8; h++) assertTrue(reply(h).contains(NOT_CONNECTED));
        // Without a login both the pay token and the pf come back as null.
        assertNull(nm_msdk_getPayToken());
        assertNull(nm_msdk_getPf("x"));
    }
}
