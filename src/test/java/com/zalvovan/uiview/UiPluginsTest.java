/*
 * Shows each UI plug-in the way a game does, on a UnityPlayerNativeActivity whose session is
 * signed in against a local PlatformServer, and plays the page and the user. It follows links
 * through the dialog's own WebViewClient, clicks the dialog's buttons and presses back. Listener
 * callbacks are collected in events; expect waits for the wanted count, compares the whole list
 * and clears it, so every callback has to be expected in order. Some tests change
 * SessionRoutes.GMC2, server routes or the stored review status, so later steps depend on the
 * earlier ones.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Phone.webViewIn;
import static unityhost.Settle.until;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.uiview.common.view.BorderRelativeLayout;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import platformserver.PlatformServer;
import platformserver.SessionRoutes;
import platformserver.UiPluginRoutes;
import tw.com.pridera.pi2017.R;

/** The UI plug-ins (CommonWebView, Coupon, GameReview, the exit view) as a game reaches them. */
@RunWith(RobolectricTestRunner.class)
public class UiPluginsTest {
    private PlatformServer server;
    private Activity activity;
    /**
     * Shared by all tests through the listener l; expect empties it after each check.
     */
    private final List<String> events = new ArrayList<>();
    private final UIView.UIViewListener l = new UIView.UIViewListener() {
        public void onOpened() { events.add("opened"); }
        public void onClosed() { events.add("closed"); }
        public void onFailed() { events.add("failed"); }
        public void onRewarded() { events.add("rewarded"); }
    };

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        activity = Robolectric.buildActivity(com.zalvovan.full2016.UnityPlayerNativeActivity.class).setup().get();
        Session.createSession(activity, null);
        SessionImpl s = SessionImpl.getInstance();
        // signIn is called only while no game token is held; either way the test then waits for
        // one.
        until(() -> s.getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        if (s.getGameToken() == null) s.signIn(null);
        until(() -> s.getGameToken() != null);
    }

    private void expect(String... want) throws Exception {
        // Waiting for at least the wanted count and then comparing whole lists means that an extra
        // or an unexpected callback fails the check.
        until(() -> events.size() >= want.length);
        assertEquals(List.of(want), events);
        events.clear();
    }

    private static Intent next() {
        // Takes the next activity the application started off Robolectric's queue, or null if
        // there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity started (a deep link, a store page), waiting for it. */
    private static String started() throws Exception {
        Intent[] i = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        until(() -> (i[0] = next()) != null);
        return i[0].getDataString();
    }

    /** The page's part: the link it follows, handed to the dialog's own WebViewClient. */
    private static WebView follow(Dialog d, String url) {
        WebView w = webViewIn(d.getWindow().getDecorView());
        // Calls shouldOverrideUrlLoading directly, as a link in the page would, and returns the
        // web view so that its loaded URL can be checked.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        return w;
    }

    private Dialog latest() { return ShadowDialog.getLatestDialog(); }

    @Test
    public void commonWebViewShowCloseAndNotToday() throws Exception {
        String url = server.url() + "/coupon/coupon/events";
        // With no activity in ActivityManager the show fails.
        com.zalvovan.core.ActivityManager.getInstance().setActivity(null);
        CommonWebView.show(url, l);
        expect("failed");
        com.zalvovan.core.ActivityManager.getInstance().setActivity(activity);

        CommonWebView.show(url, l);
        expect("opened");
        assertEquals(url, shadowOf(webViewIn(latest().getWindow().getDecorView())).getLastLoadedUrl());
        // A second show while one is open fails; the close button then still closes the first.
        CommonWebView.show(url, l);
        expect("failed");
        latest().findViewById(R.id.nm_common_webview_close).performClick();
        expect("closed");

        CommonWebView.show(url, l);
        expect("opened");
        // Back closes the view like the close button does, and the dialog stops showing.
        latest().onBackPressed();
        expect("closed");
        assertFalse(latest().isShowing());
    }

    @Test
    public void commonWebViewDeepLinks() throws Exception {
        String gc = ConfigurationImpl.getInstance().getGameCode(), page = server.url() + "/coupon/coupon/events";
        // close names the plug-in told to close at once, and callback the one called back when
        // this view closes.
        Session.getInstance().onDeepLink(Uri.parse("nm" + gc + "://commonwebview/show?close=termsofservice&callback=termsofservice&url=" + Uri.encode(page)));
        assertEquals("nm" + gc + "://termsofservice/close", started());
        until(() -> latest() != null && latest().isShowing());
        follow(latest(), "nm" + gc + "://promotion/show?id=3");
        // Links the page follows are started with close=commonwebview and the pending callback
        // added.
        assertEquals("nm" + gc + "://promotion/show?id=3&close=commonwebview&callback=termsofservice", started());
        latest().findViewById(R.id.nm_common_webview_close).performClick();
        assertEquals("nm" + gc + "://termsofservice/callback", started());

        Session.getInstance().onDeepLink(Uri.parse("nm" + gc + "://commonwebview/show?url=" + Uri.encode(page)));
        until(() -> latest().isShowing());
        Session.getInstance().onDeepLink(Uri.parse("nm" + gc + "://commonwebview/close"));
        // A close link shuts the view without a callback link, so no activity is started.
        assertFalse(latest().isShowing());
        assertNull(next());

        CommonWebView.show(page, l);
        expect("opened");
        // A callback link closes a view opened by show, which the listener gets as closed.
        Session.getInstance().onDeepLink(Uri.parse("nm" + gc + "://commonwebview/callback"));
        expect("closed");
        CommonWebView.getInstance().close();

        Session.getInstance().onDeepLink(Uri.parse("nm" + gc + "://commonwebview/nothing"));
        // An unknown action is answered with an alert whose message ends in detail code -5010102.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("[-5010102]"));
    }

    @Test
    public void couponAndItsConfiguration() throws Exception {
        String gc = ConfigurationImpl.getInstance().getGameCode();
        // An empty couponUrl makes the coupon fail to show; strokeColor and couponRotation feed
        // the builder.
        SessionRoutes.GMC2.put("couponUrl", "");
        SessionRoutes.GMC2.put("strokeColor", "#FF0000");
        SessionRoutes.GMC2.put("couponRotation", "false");
        // initialize reloads the settings from the server, and the wait on couponUrl confirms that
        // the new values were applied.
        SessionImpl.getInstance().initialize();
        until(() -> "".equals(SessionImpl.getInstance().getUrl("couponUrl")));
        CouponViewConfiguration c = new CouponViewConfiguration.Builder().build();
        assertEquals("#FF0000", c.getStrokeColor());
        assertFalse(c.isUseRotation());
        // With no setting for it, the floating back button stays on.
        assertTrue(c.isUseFloatingBackButton());
        UIView.show(Coupon.COUPON, l);
        expect("failed");

        SessionRoutes.GMC2.put("couponUrl", "{server}/coupon");
        SessionImpl.getInstance().initialize();
        until(() -> !"".equals(SessionImpl.getInstance().getUrl("couponUrl")));
        UIView.show(Coupon.COUPON, l);
        expect("opened");
        Dialog d = latest();
        // A commonwebshop link leaves the web view on the events page and starts a purchase link
        // whose scheme is nmiap plus the game code, with the product code as a parameter.
        WebView w = follow(d, "commonwebshop://click?productCode=gem100");
        assertEquals(server.url() + "/coupon/coupon/events", shadowOf(w).getLastLoadedUrl());
        Uri purchase = Uri.parse(started());
        assertEquals("nmiap" + gc, purchase.getScheme());
        assertEquals("gem100", purchase.getQueryParameter("productCode"));
        // A run link with a package name starts that package's market details page.
        follow(d, "run://com.zalvovan.marblepop");
        assertEquals("market://details?id=com.zalvovan.marblepop", started());
        // The receiverewardok link reports rewarded and loads the URL given in action.
        follow(d, "http://receiverewardok?action=" + server.url() + "/coupon/coupon/events?next");
        expect("rewarded");
        assertEquals(server.url() + "/coupon/coupon/events?next", shadowOf(w).getLastLoadedUrl());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("c", "CODE-1"));
        // couponInput puts the clipboard text into the page through a javascript call to
        // inputApply.
        follow(d, "http://x/couponInput");
        assertEquals("javascript:inputApply(\"CODE-1\")", shadowOf(w).getLastLoadedUrl());
        // the page's alert, left with back, still answers the page
        JsResult alert = new JsResult(r -> { });
        shadowOf(w).getWebChromeClient().onJsAlert(w, server.url(), "Sold out", alert);
        latest().cancel();
        until(() -> shadowOf(alert).wasCancelled());
        d.findViewById(R.id.nm_coupon_view_close).performClick();
        expect("closed");

        // not today: the next show closes at once, and the stored coupon version stays
        Coupon.getInstance().isNewVersion(activity);
        UIView.show(Coupon.COUPON, l);
        expect("opened");
        // Checking the not-today box closes the coupon.
        latest().findViewById(R.id.nm_coupon_checkbox).performClick();
        expect("closed");
        assertFalse(Coupon.getInstance().isNewVersion(activity));
        UIView.show(Coupon.COUPON, l);
        expect("closed");
    }

    @Test
    public void gameReview() throws Exception {
        // INTERNET is granted, and the store entry lets the market intent resolve to an activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        String pin = Session.getInstance().getPlayerID(), market = "market://details?id=tw.com.pridera.pi2017";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);

        // the opinion page sends a review, but the server had rewarded this player already: the error dialog
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("opened");
        UiPluginRoutes.REWARDED.add("pi2017/" + pin);
        latest().findViewById(R.id.dialog_opinion).performClick();
        follow(latest(), "nm" + ConfigurationImpl.getInstance().getGameCode() + "://customersupport/sent");
        until(() -> latest().findViewById(R.id.dialog_confirm) != null);
        latest().findViewById(R.id.dialog_confirm).performClick();
        expect("closed");
        // Removed again, so that later sends are not refused.
        UiPluginRoutes.REWARDED.remove("pi2017/" + pin);

        UIView.show(GameReview.GAME_REVIEW, l);   // 1 of accessCount 2
        expect("failed");
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("opened");
        latest().findViewById(R.id.dialog_later).performClick();
        expect("closed");
        // Later stores status 1 for this player.
        assertEquals(1, GameReviewDataManager.loadReviewStatus(activity, pin));

        UIView.show(GameReview.GAME_REVIEW, l);
        expect("failed");
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("opened");
        latest().findViewById(R.id.dialog_market).performClick();
        // Phone.back returns the started store URL and delivers the store's result, after which
        // the review reports rewarded.
        assertEquals(market, unityhost.Phone.back());   // the store's result reaches the launcher's onActivityResult
        expect("rewarded");
        latest().findViewById(R.id.dialog_confirm).performClick();
        expect("closed");

        UIView.show(GameReview.GAME_REVIEW, l);   // rewarded here
        expect("failed");
        GameReviewDataManager.saveReviewStatus(activity, pin, 2);   // "later" twice
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("failed");
        GameReviewDataManager.saveReviewStatus(activity, pin, 0);   // rewarded on the server
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("failed");
        // After the show with status 0, status 3 is stored for this player.
        assertEquals(3, GameReviewDataManager.loadReviewStatus(activity, pin));

        // an info without accessCount past the first show, then without marketUrl: each fails the show
        GameReviewDataManager.saveReviewStatus(activity, pin, 0);
        JSONObject info = new JSONObject().put("errorCode", 0).put("open", true).put("marketUrl", new JSONObject().put("googlePackage", "tw.com.pridera.pi2017"));
        // The route serializes info on every request, so each change to info below alters the next
        // answer.
        server.route("/reviewInfo/info", r -> new PlatformServer.Reply(200, info.toString()));
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("failed");
        info.remove("marketUrl");
        UIView.show(GameReview.GAME_REVIEW, l);
        expect("failed");
        // the activity goes while the info request is on its way
        info.put("marketUrl", new JSONObject().put("googlePackage", "tw.com.pridera.pi2017")).put("accessCount", 1);
        UIView.show(GameReview.GAME_REVIEW, l);
        // Destroying the session while the request is in flight means no listener callback arrives
        // once everything has settled.
        Session.getInstance().onDestroy();
        unityhost.Settle.settle();
        assertTrue(events.isEmpty());
        // Puts back the plug-in routes, whose review info route was replaced above.
        UiPluginRoutes.register(server);
    }

    @Test
    public void exitDialog() throws Exception {
        String[] info = new String[1];
        // The raw body is passed on, and its game.imgUrl is downloaded next.
        ExitNetwork.requestExitViewInfo(activity, server.url() + "/exit/info", Session.getInstance().getPlayerID(), (r, body) -> info[0] = body);
        until(() -> info[0] != null);
        String img = new JSONObject(info[0]).getJSONObject("game").getString("imgUrl");
        int[] code = {1};
        ExitNetwork.getBitmap(activity, img, (c, bitmap) -> code[0] = c);
        // code starts at 1, so the wait ends on any code the callback stores; 0 comes with
        // banner.png saved in the files dir.
        until(() -> code[0] != 1);
        assertEquals(0, code[0]);
        assertTrue(new File(activity.getFilesDir(), "banner.png").exists());

        boolean[] exited = {false};
        ExitDialog d = new ExitDialog(activity, v -> exited[0] = true, com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME, info[0],
                SessionImpl.getInstance().getUrl("gameInfoUrl"));
        d.show();
        // With this info the default text is invisible.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.marblepop_exitview_default_text).getVisibility());
        d.findViewById(R.id.marblepop_exitview_gamebutton).performClick();
        assertEquals("market://details?id=com.zalvovan.marblepop", started());
        d.findViewById(R.id.marblepop_exitview_exitbutton).performClick();
        // The exit button calls the listener passed to ExitDialog.
        assertTrue(exited[0]);
        d.findViewById(R.id.marblepop_exitview_cancelbutton).performClick();
        // Cancel dismisses the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void borderRelativeLayoutIsDrawnWithItsBorder() throws Exception {
        View root = activity.getLayoutInflater().inflate(R.layout.nm_common_webview_dimmed, null);
        BorderRelativeLayout box = root.findViewById(R.id.nm_common_webview_dimmed_area);
        // The box is measured and laid out at exactly 200 by 200, and the looper is idled so that
        // posted layout work runs before the checks.
        box.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        box.layout(0, 0, 200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // The border width is applied as the left padding.
        assertEquals((int) box.getBorderWidth(), box.getPaddingLeft());
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(b));
        // One pixel in from the left edge lies inside the border and has its colour, while the
        // centre stays opaque white.
        assertEquals(0xFFFFCC00, b.getPixel(1, 100));
        assertEquals(0xFFFFFFFF, b.getPixel(100, 100));
    }
}
