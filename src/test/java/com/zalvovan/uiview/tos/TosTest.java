/*
 * Tests the terms' age gate and the buy-limit page against the local PlatformServer under
 * Robolectric. Each case sets GMC2 values through SessionRoutes.GMC2, initializes and usually
 * signs in the session, and calls TermsOfService.show with a listener that records opened, closed
 * and failed events. It then drives the age dialog, the date picker and any WebViewActivity the
 * kit starts. Results are checked in the listener's events, the status CoppaManager keeps, the
 * server's TosRoutes.STATES, server log bodies and Android log lines. tearDown resets the GMC2
 * values so changes in one case do not reach later ones.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewActivity;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.CoppaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import platformserver.PlatformServer;
import platformserver.SessionRoutes;
import platformserver.TosRoutes;

/** The terms' age gate (CoppaManager) as TermsOfService.show runs it, and the buy-limit page. Cases run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TosTest {
    private PlatformServer server;
    private Activity game;
    private String nm;
    private final List<String> events = new ArrayList<>();
    /**
     * onClosed ignores the agreements map and onFailed the data, so cases compare only the order
     * and codes.
     */
    private final TermsListener terms = new TermsListener() {
        public void onOpened() { events.add("opened"); }
        public void onClosed(int code, String message, Map<String, Boolean> agreements) { events.add("closed " + code); }
        public void onFailed(int code, String message, Object data) { events.add("failed " + code); }
    };

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().setActivity(game);
        ConfigurationImpl.getInstance().setGMC2Url(server.url() + "/gmc2/settings");
        nm = "nm" + ConfigurationImpl.getInstance().getGameCode() + "://";
    }

    @After
    public void tearDown() {
        // Resets the three GMC2 keys that cases c and e change, so later cases start with COPPA
        // on, US at 13 and the age gate off.
        SessionRoutes.GMC2.put("useCoppa", "true");
        SessionRoutes.GMC2.put("coppaCountries", "{\"US\":13}");
        SessionRoutes.GMC2.put("useAgeGateAndroid", "false");
    }

    /**
     * Unlike a status-checking helper, this always calls initialize() and, when asked, signIn(),
     * even if the session is already there.
     */
    private static void init(boolean signIn) throws Exception {
        SessionImpl s = SessionImpl.getInstance();
        s.initialize();
        until(() -> s.getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        if (signIn) {
            s.signIn(null);
            until(() -> s.getStatus() == SessionStatus.SIGNED);
        }
    }

    /**
     * Key under which TosRoutes.STATES keeps a player's status; with no signed-in player, string
     * concatenation gives code:null.
     */
    private static String key() {
        return ConfigurationImpl.getInstance().getGameCode() + ":" + SessionImpl.getInstance().getPlayerID();
    }

    /** For the host: the user gives an age on the terms' age screen on top. */
    public static void pickAge(int years) {
        pickAge(unityhost.Phone.showing(), years);
    }

    private static void pickAge(Dialog age, int years) {
        // Tapping the age text opens a DatePickerDialog, which becomes the latest dialog.
        age.findViewById(R.id.nm_tos_cpp_age_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1st of the year that is years back makes the age exactly years: 20 is over the
        // US limit of 13 and 10 is under it.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - years, 0, 1);
        // The positive click hands the date to the age screen before the picker is dismissed.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        picker.dismiss();
        // The confirm button submits the age; idling runs the work it posts.
        age.findViewById(R.id.nm_tos_cpp_age_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the WebViewActivity that the kit started; returns its web view. */
    private android.webkit.WebView open() throws Exception {
        // Unlike WebViewTest's open(), this waits for no listener event; it returns once the
        // activity is set up and the looper is idle.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(com.zalvovan.webview.R.id.nm_webview_webview);
    }

    /**
     * True when any server log body contains text; the list is read under its own lock.
     */
    private static boolean logged(String text) {
        synchronized (SessionRoutes.LOGS) {
            return SessionRoutes.LOGS.stream().anyMatch(l -> l.contains(text));
        }
    }

    /**
     * Searches Android log output that Robolectric's ShadowLog captured under tag.
     */
    private static boolean logLine(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void a_noStatus_adultAgrees_childOpensGuardianPage() throws Exception {
        init(true);
        // With no stored status the age dialog is shown and opened is reported at once.
        TermsOfService.getInstance().show(terms);
        Dialog age = ShadowDialog.getLatestDialog();
        assertEquals(List.of("opened"), events);
        // Age 20 closes with code 0, stores status 2 and dismisses the age dialog.
        pickAge(age, 20);
        assertEquals(List.of("opened", "closed 0"), events);
        assertEquals(2, CoppaManager.INSTANCE.getCoppaStatus());
        assertFalse(age.isShowing());

        CoppaManager.INSTANCE.saveCoppaStatus(1);
        events.clear();
        TermsOfService.getInstance().show(terms);
        // Age 10 is under the US limit, so the kit starts WebViewActivity for the guardian page.
        pickAge(ShadowDialog.getLatestDialog(), 10);
        android.webkit.WebView web = open();
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL carries country and age taken from coppaCountries {"US":13}.
        assertTrue(url, url.startsWith(server.url() + "/coppa/coppa?gameCode=") && url.endsWith("&countryCode=US&coppaAge=13"));
        NMWebViewClient client = (NMWebViewClient) shadowOf(web).getWebViewClient();
        // A status of 9 from the page is handled, returning true, and is reported to the server as
        // error -5103006.
        assertTrue(client.shouldOverrideUrlLoading(web, nm + "nmwebview/coppa?status=9"));
        until(() -> logged("\"errorCode\":\"-5103006\"")); // TosLogger.w: a kit log with the context
        assertTrue(logged("\"context.playerId\":\"" + SessionImpl.getInstance().getPlayerID()));
        // status=4 with an email closes with 0, stores 4 locally and registers 4 on the server
        // under key().
        client.shouldOverrideUrlLoading(web, nm + "nmwebview/coppa?email=p%40example.com&status=4");
        until(() -> events.size() == 2);
        assertEquals(List.of("opened", "closed 0"), events);
        assertEquals(4, CoppaManager.INSTANCE.getCoppaStatus());
        assertEquals(Integer.valueOf(4), TosRoutes.STATES.get(key()));
    }

    @Test
    public void b_storedStatus_serverAsked_parentCanceled() throws Exception {
        init(true);
        // With a status of 4 stored, show asks the server, which holds 5.
        CoppaManager.INSTANCE.saveCoppaStatus(4);
        TosRoutes.STATES.put(key(), 5); // the guardian refused
        TermsOfService.getInstance().show(terms);
        until(() -> !events.isEmpty());
        assertEquals(List.of("opened"), events);
        // The alert the kit shows next; its positive button ends the flow with closed 0.
        AlertDialog canceled = (AlertDialog) ShadowDialog.getLatestDialog();
        canceled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened", "closed 0"), events);
        // The server's 5 replaces the local 4.
        assertEquals(5, CoppaManager.INSTANCE.getCoppaStatus());
        // The kit also starts, from the application context, a link carrying the new status.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(nm + "app.event.manager/coppa?status=5", link.getDataString());

        events.clear();
        TermsOfService.getInstance().show(terms); // kept locally: no request
        assertEquals(List.of("opened"), events);
    }

    @Test
    public void c_ageGate_serverError_thenAlreadyExists() throws Exception {
        // The age gate is on and CA is the only listed country, so this flow differs from the US
        // cases above.
        SessionRoutes.GMC2.put("useAgeGateAndroid", "true");
        SessionRoutes.GMC2.put("coppaCountries", "{\"CA\":13}");
        init(false);
        SessionImpl.getInstance().resetSession(); // no player: the server refuses
        TermsOfService.getInstance().show(terms);
        Dialog age = ShadowDialog.getLatestDialog();
        pickAge(age, 10);
        // Registering the child's status fails; wait for the error alert, whose message ends with
        // both codes in brackets.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("\n(-5103114, 400)"));
        // The same failure is written to the log under TermsOfService as -5103003 with 400.
        assertTrue(logLine("TermsOfService", "-5103003, Register status failed : [400]"));
        // The age dialog stays open with its progress view hidden, so another age can be entered.
        assertTrue(age.isShowing());
        assertEquals(View.GONE, age.findViewById(R.id.nm_tos_cpp_age_progress).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Age 30 from the same dialog closes with 0.
        pickAge(age, 30);
        assertEquals(List.of("opened", "closed 0"), events);

        // Signing in now gives key() a real player ID.
        init(true);
        events.clear();
        // With 5 already stored on the server, submitting age 10 is logged as already registered
        // and still closes with 0.
        TosRoutes.STATES.put(key(), 5);
        TermsOfService.getInstance().show(terms);
        pickAge(ShadowDialog.getLatestDialog(), 10);
        until(() -> events.size() == 2);
        assertEquals(List.of("opened", "closed 0"), events);
        assertTrue(logLine("CoppaManager", "status already registered"));
        // The local status ends at 4, not the server's 5.
        assertEquals(4, CoppaManager.INSTANCE.getCoppaStatus());
    }

    @Test
    public void d_buyLimitPage_linksAndClose() throws Exception {
        init(true);
        List<String> got = new ArrayList<>();
        // Each listener method appends to got, so the list shows which link reached which method.
        BuyLimitContents contents = new BuyLimitContents(new BuyLimitContents.Listener() {
            public void onReceived(int level, long expire) { got.add(level + " " + expire); }
            public void onReportPlatformLog(String message, int errorCode) { got.add("log " + errorCode); }
            public void onReportHandledException(Exception e) { got.add(e.getClass().getSimpleName()); }
        });
        WebView.contents(contents).listener((state, result) -> events.add(state + " " + result.getResultCode())).show();
        android.webkit.WebView web = open();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/buylimit?gameCode="));
        NMWebViewClient client = (NMWebViewClient) shadowOf(web).getWebViewClient();
        // In order: a sendlog with a JSON logDes, a sendlog with a non-numeric logId, a buylimit
        // with an empty level, and a full buylimit.
        for (String link : new String[]{"sendlog?logId=51&logDetailId=9&logDes=" + Uri.encode("{\"k\":\"v\"}"), "sendlog?logId=x",
                "buylimit?level=", "buylimit?level=2&expire=1700000000"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, nm + "nmwebview/" + link));
        }
        // The first sendlog adds nothing to got, logId=x gives NumberFormatException, the empty
        // level gives log -5104005, and the full link gives level 2 with its expire.
        assertEquals(List.of("NumberFormatException", "log -5104005", "2 1700000000"), got);
        // After the links the page has closed with CLOSED 0 and the dialog is gone.
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The first link's log reaches the server with logId 51 and logDetailId 9.
        until(() -> logged("\"logId\":51,\"logDetailId\":9"));
    }

    @Test
    public void e_disabled_closesAndLogs() throws Exception {
        // With COPPA off, show closes at once with 0 without reporting opened, stores status 2 and
        // logs -5103001.
        SessionRoutes.GMC2.put("useCoppa", "false");
        init(true);
        TermsOfService.getInstance().show(terms);
        assertEquals(List.of("closed 0"), events);
        assertEquals(2, CoppaManager.INSTANCE.getCoppaStatus());
        assertTrue(logLine("TermsOfService", "-5103001, [COPPA] Disabled."));
    }
}
