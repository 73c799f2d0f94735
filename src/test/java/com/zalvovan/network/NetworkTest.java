/*
 * Exercises HttpAsyncTask and NetworkHelper against routes that setUp sets on a local
 * PlatformServer: /echo answers with the method and body, /slow waits 2.5 seconds, /bad answers
 * 400 with a JSON error, and /json echoes the body with seen added. Results arrive through
 * callbacks, so each check stores them in an AtomicReference and waits with Settle.until. Also
 * checks that AES256 round-trips text, and that UIView.show fails for a code outside the
 * registered ranges.
 */
package com.zalvovan.network;

import static org.junit.Assert.*;
import static unityhost.Settle.until;

import android.app.Activity;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.logger.AES256;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // The activity is registered with ActivityManager first; the UIView test later reads it
        // back from there.
        ActivityManager.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        server = PlatformServer.start();
        server.route("/echo", r -> new PlatformServer.Reply(200, r.method + ":" + r.body));
        // 2500 ms is longer than the 1 second timeout that the timeout check sets.
        server.route("/slow", r -> { Thread.sleep(2500); return new PlatformServer.Reply(200, "late"); });
        server.route("/bad", r -> new PlatformServer.Reply(400, "{\"error\":\"no such player\"}"));
        server.route("/json", r -> new PlatformServer.Reply(200, new JSONObject(r.body).put("seen", true).toString()));
    }

    private Object[] call(HttpAsyncTask task, JSONObject body) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // A null body picks the execute overload without a body, so an echoed GET body is empty;
        // otherwise the JSON is sent as the body.
        if (body == null) task.execute((result, response) -> got.set(new Object[]{result, response}));
        else task.execute(body, (result, response) -> got.set(new Object[]{result, response}));
        until(() -> got.get() != null);
        return got.get();
    }

    @Test
    public void httpAsyncTaskGetPostAndErrors() throws Exception {
        Object[] get = call(new HttpAsyncTask(server.url() + "/echo", HttpAsyncTask.GET), null);
        assertTrue(((Result) get[0]).isSuccess());
        assertEquals("GET:", get[1]);
        Object[] post = call(new HttpAsyncTask(server.url() + "/echo"), new JSONObject().put("a", 1));
        assertEquals("POST:{\"a\":1}", post[1]);

        // An empty URL and the unknown method FETCH both fail with code 65538.
        assertEquals(65538, ((Result) call(new HttpAsyncTask(""), null)[0]).getCode());
        assertEquals(65538, ((Result) call(new HttpAsyncTask(server.url() + "/echo", "FETCH"), null)[0]).getCode());
        int freePort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // request fails with 65539.
        try (ServerSocket s = new ServerSocket(0)) { freePort = s.getLocalPort(); }
        assertEquals(65539, ((Result) call(new HttpAsyncTask("http://127.0.0.1:" + freePort + "/x", HttpAsyncTask.GET), null)[0]).getCode());
        HttpAsyncTask slow = new HttpAsyncTask(server.url() + "/slow", HttpAsyncTask.GET);
        // A 1 second timeout against a route that sleeps 2.5 seconds, with retries set to 0, gives
        // 65540.
        slow.setTimeoutSecond(1);
        slow.setRetryCount(0);
        assertEquals(65540, ((Result) call(slow, null)[0]).getCode());
        Result bad = (Result) call(new HttpAsyncTask(server.url() + "/bad", HttpAsyncTask.GET), null)[0];
        // An HTTP 400 gives the same code as the unreachable port, 65539; getHttpStatusCode tells
        // the two apart.
        assertEquals(65539, bad.getCode());
        assertEquals(400, bad.getHttpStatusCode());
    }

    @Test
    public void networkHelperJsonAndHttpErrorBody() throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The JSON object converter parses the reply, so item is the echoed object with seen
        // added.
        new NetworkHelper<>(server.url() + "/json", "POST", NetworkHelper.getCONVERTER_JSON_OBJECT())
                .execute(new JSONObject().put("id", 7), (result, item) -> { got.set(new Object[]{result, item}); return null; });
        until(() -> got.get() != null);
        assertTrue(((Result) got.get()[0]).isSuccess());
        assertTrue(((JSONObject) got.get()[1]).getBoolean("seen"));

        got.set(null);
        new NetworkHelper<>(server.url() + "/bad", "GET", NetworkHelper.getCONVERTER_JSON_OBJECT())
                .execute((result, item) -> { got.set(new Object[]{result, item}); return null; });
        until(() -> got.get() != null);
        // Through NetworkHelper an HTTP 400 comes back as 65538, unlike HttpAsyncTask's 65539, and
        // the error body is still converted and passed as item.
        assertEquals(65538, ((Result) got.get()[0]).getCode());
        assertEquals("no such player", ((JSONObject) got.get()[1]).getString("error"));

        got.set(null);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        // A map body is sent form-encoded in the map's order, which LinkedHashMap keeps as a then
        // b; the null value becomes empty, giving a=1&b=.
        params.put("b", null);
        new NetworkHelper<>(server.url() + "/echo", "POST", NetworkHelper.getCONVERTER_STRING())
                .execute(params, (result, item) -> { got.set(new Object[]{result, item}); return null; });
        until(() -> got.get() != null);
        assertEquals("POST:a=1&b=", got.get()[1]);
    }

    @Test
    public void aes256RoundTripAndBadInput() {
        AES256.setSecretKey("short-key");
        // The check mark is there to test that text outside ASCII survives encode and decode.
        String secret = AES256.encode("player 42 ✓");
        assertNotEquals("player 42 ✓", secret);
        assertEquals("player 42 ✓", AES256.decode(secret));
        // Input that cannot be decoded gives null rather than an exception.
        assertNull(AES256.decode("not base64 cipher text!"));
    }

    @Test
    public void uiViewOutsideTheRegisteredRangesFails() throws Exception {
        ConfigurationImpl.getInstance().setGMC2Url(server.url());
        Session.createSession(ActivityManager.getInstance().getActivity(), null);
        List<String> events = new ArrayList<>();
        UIView.show(2100, new UIView.UIViewListener() { // above Coupon's range, below GameReview's
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        });
        // The code no registered range covers gets onFailed during the show call itself, with no
        // opened or closed.
        assertEquals(List.of("failed"), events);
    }
}
