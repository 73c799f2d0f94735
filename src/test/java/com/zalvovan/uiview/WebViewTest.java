/*
 * Runs the web view kit end to end under Robolectric against a local PlatformServer. Each case
 * calls WebView.contents(...).listener(...).show() from the game activity, then open() builds the
 * WebViewActivity the kit asked for and waits for OPENED. The shared listener writes each state
 * and result code into events, so assertions compare the whole ordered list of callbacks. The
 * helpers click, page and follow act on the dialog and host that open() stored, so they only work
 * after open(). ready() brings the session singleton up only as far as a case needs, whatever
 * status earlier steps left it in.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.until;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.PluginManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.contents.SelfCertification;
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;
import com.zalvovan.webview.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import platformserver.PlatformServer;
import platformserver.SessionRoutes;

/** The WebView kit as a game calls it: WebView.contents(...).listener(...).config(...).show(). Cases run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebViewTest {
    /**
     * Started in setUp before each case; its url() is the base for every page URL and for the
     * settings endpoint.
     */
    private PlatformServer server;
    /**
     * Registered with ActivityManager in setUp; the kit starts WebViewActivity from it, and open()
     * reads that start request through shadowOf(game).
     */
    private Activity game;
    /**
     * The WebViewActivity built by open(); cases read the activities it starts (share chooser,
     * store links) and whether it is finishing.
     */
    private Activity host;
    /**
     * The latest dialog when open() ran; every view lookup and click in a case goes through it.
     */
    private Dialog dialog;
    /**
     * Ordered callbacks as "STATE code", such as "OPENED 0"; each case gets a new instance, and
     * cases clear it between steps by hand.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A failure with code -6500009 is recorded as "FAILED -6500009", which is the form the
     * assertions compare against.
     */
    private final OnWebViewEventListener listener = (state, result) -> events.add(state + " " + result.getResultCode());

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The kit starts its activity from the activity set here; case a later sets it to null to
        // see show fail.
        ActivityManager.getInstance().setActivity(game);
        // Sends the session's settings request to the local server, so initialize() gets its reply
        // from there.
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
    }

    /**
     * initialize() is called only when status compares below INITIALIZED, and signIn only when
     * SIGNED is wanted and status or player ID is missing, so a second call with the same status
     * does no extra work.
     */
    private void ready(SessionStatus status) throws Exception {
        SessionImpl s = SessionImpl.getInstance();
        if (s.getStatus().compare(SessionStatus.INITIALIZED) < 0) s.initialize();
        // Status is polled instead of read once because initialize() returns before the settings
        // reply is handled.
        until(() -> s.getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        if (status == SessionStatus.SIGNED && (s.getStatus() != SessionStatus.SIGNED || s.getPlayerID() == null)) {
            s.signIn(null); // the stored player is gone with each test's app data
            until(() -> s.getStatus() == SessionStatus.SIGNED && s.getPlayerID() != null);
        }
    }

    /** Launches the WebViewActivity that the kit started and waits for OPENED. */
    private android.webkit.WebView open() throws Exception {
        // The kit shows nothing itself; it asks the game activity to start WebViewActivity, so
        // wait until that request is recorded.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so later reads on this shadow see
        // only newer starts.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without running them; building the activity with
        // the recorded intent and calling setup() runs it through create and resume.
        host = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The web view and its buttons are looked up in the dialog the activity shows.
        dialog = ShadowDialog.getLatestDialog();
        // OPENED arrives after setup, so the page state is only settled once it is in events.
        until(() -> events.contains("OPENED 0"));
        return dialog.findViewById(R.id.nm_webview_webview);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        // Click handlers may post work to the main looper; idling runs it before the next
        // assertion reads events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(int logId, int detailId) {
        synchronized (SessionRoutes.LOGS) {
            // The trailing comma in each needle keeps IDs apart: logged(1, 30) looks for
            // "logId":1, which does not match "logId":102, in a body.
            for (String log : SessionRoutes.LOGS) if (log.contains("\"logId\":" + logId + ",") && log.contains("\"logDetailId\":" + detailId + ",")) return true;
        }
        return false;
    }

    @Test
    public void a_showUrl_queuedUntilSessionReady_thenClosed() throws Exception {
        SessionImpl.getInstance().initialize(); // INITIALIZING until the GMC2 reply
        WebView.contents(server.url() + "/promotion/page?pid=a").listener(listener).show();
        // The first show is still held, so this second show fails at once; only the first goes on
        // once the session is ready.
        WebView.contents(server.url() + "/other").listener(listener).show();
        assertEquals(List.of("FAILED -6500009"), events); // one show of a contents may wait
        android.webkit.WebView web = open();
        // The page loaded is the held first URL, not the refused second one.
        assertEquals(server.url() + "/promotion/page?pid=a", shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.isShowing());
        // The close button reports CLOSED 0 and finishes the host activity.
        click(R.id.nm_webview_close);
        assertEquals(List.of("FAILED -6500009", "OPENED 0", "CLOSED 0"), events);
        assertTrue(host.isFinishing());

        // With no current activity, show fails synchronously with -6500003 and events gets just
        // that entry.
        ActivityManager.getInstance().setActivity(null);
        events.clear();
        WebView.contents(server.url()).listener(listener).show();
        assertEquals(List.of("FAILED -6500003"), events);
    }

    @Test
    public void b_setConfig_closeFromElsewhere_notShowToday() throws Exception {
        ready(SessionStatus.INITIALIZED);
        // Config set for CommonWebView applies to this plain URL show: the title bar is hidden and
        // the not-show-today row is visible.
        WebView.setConfig(CommonWebView.class, new WebViewConfig().useTitleBar(false).useNotShowToday(true).useDim(true));
        WebView.contents(server.url()).listener(listener).show();
        open();
        assertEquals(View.GONE, dialog.findViewById(R.id.nm_webview_titlebar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_webview_not_show_today).getVisibility());
        // Closing from outside the dialog still reports CLOSED 0 and dismisses the dialog.
        WebView.close();
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
        assertFalse(dialog.isShowing());

        events.clear();
        WebView.contents(server.url()).listener(listener).show();
        open();
        // Checking the box closes the page straight away with the same OPENED and CLOSED pair.
        click(R.id.nm_webview_checkbox);
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
        events.clear();
        // After the box was checked, the next show fails with -6500005.
        WebView.contents(server.url()).listener(listener).show();
        assertEquals(List.of("FAILED -6500005"), events);
    }

    @Test
    public void c_javascriptBridge() throws Exception {
        ready(SessionStatus.INITIALIZED);
        // Handed to the page through the getClientValue bridge call below.
        HashMap<String, String> userData = new HashMap<>();
        userData.put("nick", "Ann");
        WebView.contents(server.url()).listener(listener).config(new WebViewConfig().userData(userData)).show();
        android.webkit.WebView web = open();
        // The kit registers its JavaScript interface under the name "native"; calling postMessage
        // directly plays the page's part.
        NMJavascriptInterface js = (NMJavascriptInterface) shadowOf(web).getJavascriptInterface("native");
        // Messages are JSON with method, param and callback; the reply is evaluated as
        // javascript:cb("...") with the result JSON escaped inside that string.
        js.postMessage("{\"method\":\"getClientValue\",\"param\":\"nick\",\"callback\":\"cb\"}");
        // Replies are posted to the main looper, so idle before reading the evaluated script.
        shadowOf(Looper.getMainLooper()).idle();
        // The double escaping is needed because the result JSON sits quoted inside the callback
        // argument, so {"nick":"Ann"} appears with backslash-escaped quotes.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().matches("javascript:cb\\(\".*\\\\\"result\\\\\":\\{\\\\\"nick\\\\\":\\\\\"Ann\\\\\"}.*\"\\)"));
        // getSDKValue takes an array of keys; for platform the reply holds "android".
        js.postMessage("{\"method\":\"getSDKValue\",\"param\":[\"platform\"],\"callback\":\"cb\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"platform\\\":\\\"android\\\""));
        // share starts a chooser from the host activity wrapping an intent whose EXTRA_TEXT is the
        // given URL, then calls the callback.
        js.postMessage("{\"method\":\"share\",\"param\":\"http://example.com/x\",\"callback\":\"shared\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://example.com/x", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("javascript:shared("));
        // close from the page ends the view with CLOSED 0, like the close button.
        js.postMessage("{\"method\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
    }

    @Test
    public void d_cutoutSentToPage() throws Exception {
        ready(SessionStatus.INITIALIZED);
        WebView.contents(server.url()).listener(listener).config(new WebViewConfig().useImmersiveSticky(WebViewConfig.ImmersiveMode.USE)).show();
        android.webkit.WebView web = open();
        // Robolectric loads no real page, so onPageFinished is called by hand; the kit first
        // evaluates a probe for setCutout.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url());
        assertEquals("typeof setCutout", shadowOf(web).getLastEvaluatedJavascript());
        // Answering the probe with the JSON string "function" makes the kit call setCutout with
        // rotation, margin and area; this run gives zero margins and an empty area.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"function\"");
        String call = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("setCutout({\"rotation\":\"") && call.contains("\"margin\":\"0px 0px 0px 0px\"") && call.contains("\"area\":[]"));
        PluginManager.getInstance().registerPlugins(); // the game activity's lifecycle reaches the open web view
        // The pause reaches the open web view, which shows onPause was called on it.
        PluginManager.getInstance().onPause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // Destroying closes the open view, which reports CLOSED 0.
        PluginManager.getInstance().onDestroy();
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
    }

    /** The visible promotion page and its client. */
    private android.webkit.WebView page() {
        // The frame can hold more than one web view; only the visible child is the current page.
        ViewGroup frame = dialog.findViewById(R.id.nm_webview_webview_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) return (android.webkit.WebView) frame.getChildAt(i);
        }
        throw new AssertionError("no visible page");
    }

    private Uri follow(String url) {
        android.webkit.WebView page = page();
        // Feeds the URL to the client as if the page navigated to it; onPageLoading must return
        // true for these links.
        assertTrue(((NMWebViewClient) shadowOf(page).getWebViewClient()).onPageLoading(page, url));
        // The data URI of the activity the link started, or null when it started none.
        Intent next = shadowOf(host).getNextStartedActivity();
        return next == null ? null : next.getData();
    }

    @Test
    public void e_promotion() throws Exception {
        ready(SessionStatus.SIGNED);
        // Promotion(0) fails with -6509007 once the session answers, so the case waits for the
        // event.
        WebView.contents(new Promotion(0)).listener(listener).show();
        until(() -> !events.isEmpty());
        assertEquals(List.of("FAILED -6509007"), events);
        events.clear();

        // Promotion.Main loads pid=main1 first and moves to pid=main2 on close.
        WebView.contents(new Promotion.Main()).listener(listener).show();
        open();
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/promotion/page?pid=main1"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_webview_not_show_today).getVisibility());
        // A promotion/show link starts an activity for its url parameter, URL-decoded.
        assertEquals(Uri.parse("http://127.0.0.1/x"), follow("nmpi2017://promotion/show?url=http%3A%2F%2F127.0.0.1%2Fx"));
        // A store link is passed on as it is.
        assertEquals(Uri.parse("market://details?id=com.zalvovan.marblepop"), follow("market://details?id=com.zalvovan.marblepop"));
        click(R.id.nm_webview_close); // to the next promotion
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/promotion/page?pid=main2"));
        // Moving to the next page is no close: only OPENED is reported so far.
        assertEquals(List.of("OPENED 0"), events);
        follow("nmpi2017://promotion/run?gamecode=marblepop");
        // The run link closes the whole promotion, but CLOSED arrives later, hence the wait before
        // reading events.
        until(() -> events.size() == 2);
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
        assertEquals(Uri.parse("market://details?id=com.zalvovan.marblepop"), shadowOf(host).getNextStartedActivity().getData()); // not installed
        // Log ID 102 with details 10, 11 and 12 reaches the server after these steps; all three
        // are waited for.
        until(() -> logged(102, 10) && logged(102, 11) && logged(102, 12));

        events.clear(); // a deep link to a location outside 1..1000 reaches the last listener
        // registerPlugins lets PluginManager pass the deep link on to the kit.
        PluginManager.getInstance().registerPlugins();
        PluginManager.getInstance().onDeepLink(Uri.parse("nmpi2017://promotion/show?location=5000"));
        assertEquals(List.of("FAILED -6509007"), events);
    }

    @Test
    public void f_selfCertification() throws Exception {
        ready(SessionStatus.SIGNED);
        // Each run ends on one server path: the Error path makes the later close report -6504101
        // and the Complete path makes it report 0.
        for (String end : new String[]{"catchMobileSelfAuthError", "catchMobileSelfAuthComplete"}) {
            events.clear();
            SelfCertification contents = new SelfCertification();
            WebView.contents(contents).listener(listener).show();
            open();
            // The contents targets the fixed s3/mobileSelfAuth path on the session's server.
            assertEquals(server.url() + "/selfCertification/s3/mobileSelfAuth", contents.getUrl());
            // The post body is form-encoded game code, game token and player ID, which is why the
            // case signs in first.
            assertEquals("gameCode=pi2017&gameToken=" + SessionImpl.getInstance().getGameToken() + "&playerId="
                    + SessionImpl.getInstance().getPlayerID(), new String(contents.getPostData()));
            android.webkit.WebView page = dialog.findViewById(R.id.nm_webview_webview);
            WebViewClient client = shadowOf(page).getWebViewClient();
            // These end URLs are not overridden, so the load goes on.
            assertFalse(client.shouldOverrideUrlLoading(page, server.url() + "/selfCertification/s3/" + end));
            click(R.id.nm_webview_close); // a close without success is a cancel
            assertEquals(List.of("OPENED 0", end.endsWith("Error") ? "CLOSED -6504101" : "CLOSED 0"), events);
        }
        // Log ID 1 with details 30, 31 and 32 must reach the server over the two runs.
        until(() -> logged(1, 30) && logged(1, 31) && logged(1, 32));
    }
}
