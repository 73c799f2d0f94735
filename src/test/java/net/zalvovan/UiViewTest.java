/*
 * Drives NMUnityPlayerActivity's static nm_uiview_* and nm_push_* entry points under Robolectric
 * against a local PlatformServer and checks what they produce: the replies posted to
 * UnityPlayer.messages, the dialogs and web pages shown, and the intents started. setUp points the
 * configuration at the server, creates the session on a fresh activity and waits for a game token,
 * so each test starts signed in. Each test then calls an entry point, waits for its
 * "Game|callback|handler$code$" reply with expect, and plays the user's part with click, shown,
 * follow and deliver. expect clears everything it has collected once it finds a match, so a test
 * must await replies in the order they arrive.
 */
package net.zalvovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Phone.follow;
import static unityhost.Settle.deliver;
import static unityhost.Settle.until;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.uiview.WebViewActivity;
import com.zalvovan.uiview.exit.ExitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import platformserver.NetUiRoutes;
import platformserver.PlatformServer;
import platformserver.SocialRoutes;

/**
 * The old API's views and push as Unity calls them (NMUnityPlayerActivity's nm_uiview_* / nm_push_*). The static
 * helpers play the user's and the page's part; the Unity host calls them too (calls/netui.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class UiViewTest {
    private static final String OK = "$15$ZALVOVAN_DOMAIN$0$";
    /**
     * Static, so it is shared by all tests: messages drained from UnityPlayer.messages that expect
     * has not yet matched.
     */
    private static final List<String> seen = new ArrayList<>();
    private PlatformServer server;
    private Activity activity;
    /**
     * Game code, read after sign-in; it builds the expected URLs and the "nm" + gc link scheme.
     */
    private String gc;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        // This must come before session creation so the SDK's requests go to the local server.
        ConfigurationImpl.getInstance().setGMC2Url(server.url());
        // setup() takes the activity through create, start and resume, and the same instance is
        // stored in the field and in UnityPlayer.currentActivity.
        activity = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NMUnityPlayerActivity.nm_session_createSession("Game");
        com.zalvovan.Session.createSession(activity); // this test's activity
        SessionImpl s = SessionImpl.getInstance();
        // A compare result of 0 or more accepts INITIALIZED or any later status; until fails with
        // an AssertionError after 20 s.
        until(() -> s.getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        if (s.getGameToken() == null) s.signIn(null);
        until(() -> s.getGameToken() != null);
        gc = ConfigurationImpl.getInstance().getGameCode();
    }

    /** Waits for the message to Unity that starts with "Game|method|start". */
    private static String expect(String method, String start) throws Exception {
        // For example, ("nm_uiview_showCouponView_callback", "41$0$") gives
        // "Game|nm_uiview_showCouponView_callback|41$0$".
        String want = "Game|" + method + "|" + start;
        until(() -> {
            // Locked because the list is shared with the code that posts replies. Each poll moves
            // new messages into seen, so a message is never counted twice.
            synchronized (UnityPlayer.messages) {
                seen.addAll(UnityPlayer.messages);
                UnityPlayer.messages.clear();
            }
            return seen.stream().anyMatch(m -> m.startsWith(want));
        });
        String m = seen.stream().filter(x -> x.startsWith(want)).findFirst().get();
        // This also drops the unmatched messages, including any later reply that had already
        // arrived.
        seen.clear();
        return m;
    }

    /**
     * Robolectric's most recently created dialog, whether or not it still shows.
     */
    private static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /** The user taps the view of that id name in the latest dialog. */
    public static void click(String id) {
        Dialog d = latest();
        // The view is looked up by its id name at run time, in the dialog's own package.
        d.findViewById(d.getContext().getResources().getIdentifier(id, "id", d.getContext().getPackageName())).performClick();
    }

    /** Whether the view of that id name in the latest dialog is shown (it and its parents visible). */
    public static boolean shown(String id) {
        Dialog d = latest();
        // isShown holds only if the view and all its ancestors are visible and it is attached to a
        // window.
        return d.findViewById(d.getContext().getResources().getIdentifier(id, "id", d.getContext().getPackageName())).isShown();
    }

    @Test
    public void noticeCafeAndPromotion() throws Exception {
        NMUnityPlayerActivity.nm_configuration_setIsHiddenNoticeTitleBar(true);
        NMUnityPlayerActivity.nm_uiview_showNoticeView(1, 11);
        // The intent has a component and no data, so deliver reports it as "class -> class" and
        // launches WebViewActivity.
        assertEquals(List.of(WebViewActivity.class.getName() + " -> " + WebViewActivity.class.getName()), deliver());
        assertFalse(shown("nm_webview_titlebar"));
        NMUnityPlayerActivity.nm_configuration_setIsHiddenNoticeTitleBar(false);
        // Handler 11 with code 0 once the view opens; closing it gives code 1.
        expect("nm_uiview_showNoticeView_callback", "11$0$");
        // With a null link, follow only returns the URL the page loaded; location=1 comes from the
        // first argument.
        assertEquals(server.url() + "/notice?location=1", follow(null));
        click("nm_webview_close");
        expect("nm_uiview_showNoticeView_callback", "11$1$");
        NMUnityPlayerActivity.nm_uiview_showCafeView("c 1", 12);
        deliver();
        assertTrue(shown("nm_webview_titlebar"));
        expect("nm_uiview_showCafeView_callback", "12$0$");
        // The space in the cafe id "c 1" is encoded as %20.
        assertEquals(server.url() + "/cafe?cafeId=c%201", follow(null));
        click("nm_webview_close");
        expect("nm_uiview_showCafeView_callback", "12$1$");
        NMUnityPlayerActivity.nm_uiview_showPromotionView(2, 13);
        deliver();
        expect("nm_uiview_showPromotionView_callback", "13$0$");
        click("nm_webview_close");
        expect("nm_uiview_showPromotionView_callback", "13$1$");
        NMUnityPlayerActivity.nm_uiview_showPromotionView(0, 14); // no such location
        // Location 0 answers code 2 right away, with no activity to deliver.
        expect("nm_uiview_showPromotionView_callback", "14$2$");
    }

    @Test
    public void pagesAndRewards() throws Exception {
        NMUnityPlayerActivity.nm_uiview_showCustomerSupportView(1, 21);
        expect("nm_uiview_showCustomerSupportView_callback", "21$0$");
        assertEquals(server.url() + "/customerSupport/FAQ?gameCode=" + gc, follow(null));
        // The customer support page uses a different close button id from the notice web view.
        click("nm_common_webview_close");
        expect("nm_uiview_showCustomerSupportView_callback", "21$1$");
        NMUnityPlayerActivity.nm_uiview_showFreeChargeView(22);
        expect("nm_uiview_showFreeChargeView_callback", "22$0$");
        // The link goes through the page's WebViewClient.shouldOverrideUrlLoading, and the
        // callback answers code 3 for handler 22.
        follow("nm" + gc + "://nmwebview/reward");
        expect("nm_uiview_showFreeChargeView_callback", "22$3$");
        click("nm_common_webview_close");
        expect("nm_uiview_showFreeChargeView_callback", "22$1$");
        NMUnityPlayerActivity.nm_uiview_showRewardView("[\"R100\",\"R200\"]", 23);
        expect("nm_uiview_showRewardView_callback", "23$0$");
        // The JSON array ["R100","R200"] reaches the URL as codes joined by a comma, encoded as
        // %2C.
        assertEquals(server.url() + "/reward?gameCode=" + gc + "&rewardCodes=R100%2CR200", follow(null));
        // The close is not awaited here; the next expect drains anything it posts and clears it.
        click("nm_common_webview_close");
        NMUnityPlayerActivity.nm_uiview_showRewardView("[]", 24);
        // An empty code list answers code 2 without opening a page.
        expect("nm_uiview_showRewardView_callback", "24$2$");
        NMUnityPlayerActivity.nm_uiview_requestRewardViewData("[\"R100\",\"R9\"]", 25);
        String data = expect("nm_uiview_requestRewardViewData_callback", "25" + OK);
        // Of R100 and R9, only R100's entry is in the reply: 4 for R100, 10 for "Marble Pop", 8
        // for "100 gems", and the banner URL's length computed from server.url().
        assertTrue(data, data.endsWith("$1$4$R100$10$Marble Pop$8$100 gems$" + (server.url() + "/exit/banner.png").length() + "$" + server.url() + "/exit/banner.png$"));
        NMUnityPlayerActivity.nm_uiview_requestRewardViewData("[bad", 26);
        // Malformed JSON gives the same domain with 65538 in place of the success 0.
        expect("nm_uiview_requestRewardViewData_callback", "26$15$ZALVOVAN_DOMAIN$65538$");
    }

    @Test
    public void quickMenuAndFanPage() throws Exception {
        NMUnityPlayerActivity.nm_uiview_showQuickMenuView(2, 300, 100, 10, 50, "c1", "https://facebook.com/pi", "pi",
                true, false, false, true, true, 31);
        expect("nm_uiview_showQuickMenuView_callback", "31$0$");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of the content view, which requires that the quick menu was added
        // last.
        ViewGroup menu = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // 300, the second argument, becomes the menu's layout width.
        assertEquals(300, menu.getLayoutParams().width);
        assertEquals("Support Fan page Notice", ((TextView) menu.getChildAt(0)).getText() + " " + ((TextView) menu.getChildAt(1)).getText()
                + " " + ((TextView) menu.getChildAt(2)).getText());
        menu.getChildAt(1).performClick();
        // The fan page URL does not resolve to an activity of this app, so deliver drops it as
        // "another app".
        assertEquals(List.of("https://facebook.com/pi -> another app"), deliver());
        menu.getChildAt(0).performClick();
        until(() -> latest() != null && latest().isShowing());
        assertEquals(server.url() + "/customerSupport/Home?gameCode=" + gc, follow(null));
        NMUnityPlayerActivity.nm_uiview_hideQuickMenuView();
        expect("nm_uiview_showQuickMenuView_callback", "31$1$");
        // Hiding the menu posts code 1 for handler 31 and detaches the menu view.
        assertNull(menu.getParent());
        NMUnityPlayerActivity.nm_uiview_showFanPageView("pi", "https://facebook.com/pi2");
        // The fan page view starts an intent for the URL directly and opens no dialog.
        assertEquals(List.of("https://facebook.com/pi2 -> another app"), deliver());
    }

    @Test
    public void couponReviewTermsAndExit() throws Exception {
        NMUnityPlayerActivity.nm_uiview_showCouponView(41);
        expect("nm_uiview_showCouponView_callback", "41$0$");
        click("nm_coupon_view_close");
        expect("nm_uiview_showCouponView_callback", "41$1$");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // This test never calls Phone.install, which is what registers a store activity for market
        // links, so the callback answers code 2.
        NMUnityPlayerActivity.nm_uiview_showGameReviewView(43); // no store app to review in
        expect("nm_uiview_showGameReviewView_callback", "43$2$");
        NMUnityPlayerActivity.nm_uiview_showTermsOfServiceView(44);
        // The terms reply carries only the handler number, with no code.
        expect("nm_uiview_showTermsOfServiceView_callback", "44$");
        NMUnityPlayerActivity.nm_uiview_showExitViewWithCloseGameListener(server.url() + "/gameInfo", 45);
        until(() -> latest() instanceof ExitDialog && latest().isShowing());
        Dialog first = latest();
        click("marblepop_exitview_exitbutton");
        expect("nm_uiview_showExitView_callback", "45$");
        assertFalse(first.isShowing());
        NMUnityPlayerActivity.nm_uiview_showExitView(server.url() + "/gameInfo");
        // Waits for a new exit dialog, different from the dismissed one; without a listener, its
        // exit button finishes the activity.
        until(() -> latest() != first && latest().isShowing());
        click("marblepop_exitview_exitbutton");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void push() throws Exception {
        // nanoTime makes the linked account id new on every run.
        String me = SessionImpl.getInstance().getPlayerID(), friend = SocialRoutes.linkNewPlayer(1, "fb-" + System.nanoTime());
        NMUnityPlayerActivity.nm_push_sendPushNotification("Come play", "[\"" + friend + "\"]", 51);
        expect("nm_push_sendPushNotification_callback", "51" + OK);
        // The call that passes no notification ID is recorded with #0.
        assertTrue(NetUiRoutes.SENT.contains(me + ">" + friend + "#0:Come play"));
        NMUnityPlayerActivity.nm_push_sendPushNotificationWithNotificationID("Come play", 5, "[bad", 52);
        // The call with a notification ID replies on the same callback name as the one without,
        // and a malformed friend list gives 65538.
        expect("nm_push_sendPushNotification_callback", "52$15$ZALVOVAN_DOMAIN$65538$");
        NMUnityPlayerActivity.nm_push_setUsePushNotificationWithNotificationID(false, 5, 53);
        expect("nm_push_setUsePushNotification_callback", "53" + OK);
        NMUnityPlayerActivity.nm_push_setUsePushNotification(true, 54);
        expect("nm_push_setUsePushNotification_callback", "54" + OK);
        NMUnityPlayerActivity.nm_push_getUsePushNotification(55);
        assertTrue(expect("nm_push_getUsePushNotification_callback", "55" + OK).endsWith("$true$"));
        NMUnityPlayerActivity.nm_push_getUsePushNotificationList(56);
        assertTrue(expect("nm_push_getUsePushNotificationList_callback", "56" + OK).endsWith("$2$0$true$5$false$"));

        int id = NMUnityPlayerActivity.nm_push_setLocalNotification(60, "Come back", 7, "bell", "{\"title\":\"Hi\"}");
        assertTrue(NMUnityPlayerActivity.nm_push_cancelLocalNotification(id));
        // Cancelling the same id again answers false, since the first cancel removed it.
        assertFalse(NMUnityPlayerActivity.nm_push_cancelLocalNotification(id));

        PushNotification.INSTANCE.registerForRemoteNotification(activity, r -> kotlin.Unit.INSTANCE);
        // The allow settings below are sent only after registration has finished.
        until(() -> PushNotification.INSTANCE.isRegistered(activity));
        NMUnityPlayerActivity.nm_push_setAllowPushNotification(1, 2, 9, 57); // 9: NONE
        expect("nm_push_setAllowPushNotification_callback", "57" + OK);
        NMUnityPlayerActivity.nm_push_getAllowPushNotification(58);
        assertTrue(expect("nm_push_getAllowPushNotification_callback", "58" + OK).endsWith("$1$2$0$"));

        NMUnityPlayerActivity.nm_push_setWorldsAllowPushNotification("[{\"WorldID\":\"w1\",\"Notice\":1,\"Game\":2,\"NightNotice\":9}]", 59);
        expect("nm_push_setWorldsAllowPushNotification_callback", "59" + OK);
        NMUnityPlayerActivity.nm_push_getWorldsAllowPushNotification(60);
        String worlds = "[{\"worldID\":\"w1\",\"notice\":1,\"game\":2,\"nightNotice\":0}]";
        // The request uses capitalized keys and the reply camel-case ones; NightNotice 9 again
        // comes back as 0, and the JSON follows its length.
        assertTrue(expect("nm_push_getWorldsAllowPushNotification_callback", "60" + OK).endsWith("$1$" + worlds.length() + "$" + worlds + "$"));
    }
}
