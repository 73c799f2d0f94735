/*
 * Drives Auth's link, load and linked-state calls against a local PlatformServer after setUp has
 * created a session and signed in. Each test takes a fresh nanoTime-based Google user id, so
 * accounts made by earlier runs cannot match. The link, load and fetch helpers turn Auth's
 * callbacks into return values: each stores what its callback gets in an AtomicReference and waits
 * on it through await. fetch packs the result, the linked state and the player into one array, in
 * that order.
 */
package com.zalvovan.auth;

import static org.junit.Assert.*;

import android.app.Activity;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ConfigurationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;
import platformserver.SessionRoutes;
import unityhost.Settle;

/** Auth as a game calls it, against the server stand-in, from a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private Activity activity;
    private final Auth auth = new Auth();

    @Before
    public void setUp() throws Exception {
        // The session reads its settings from the server's /gmc2/settings path, so the URL has to
        // be set before createSession.
        ConfigurationImpl.getInstance().setGMC2Url(PlatformServer.start().url() + "/gmc2/settings");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Result> r = new AtomicReference<>();
        Session.createSession(activity, r::set);
        // Both createSession and signIn must answer code 0 before any test runs.
        assertEquals(0, await(r).getCode());
        // r is reused for signIn, so it is cleared first; otherwise await would return the
        // createSession result at once.
        r.set(null);
        Session.getInstance().signIn(r::set);
        assertEquals(0, await(r).getCode());
    }

    /**
     * Waits in Settle.until for ref to hold a non-null value, then returns it; a callback that
     * never fires, or stores null, gives it nothing to return.
     */
    static <T> T await(AtomicReference<T> ref) {
        Settle.until(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * Passes 5, googleKey, the id and the params to Credential; the id also goes in as
     * googleUserId, while the auth code is fixed.
     */
    static Credential google(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("googleUserId", id);
        params.put("googleAuthCode", "4/code");
        return new Credential(5, "googleKey", id, params);
    }

    Result link(Credential c) throws Exception {
        AtomicReference<Result> r = new AtomicReference<>();
        auth.linkWithCredential(activity, c, r::set);
        return await(r);
    }

    Result load(Credential c) throws Exception {
        AtomicReference<Result> r = new AtomicReference<>();
        auth.loadWithCredential(activity, c, r::set);
        return await(r);
    }

    Object[] fetch(Credential c) throws Exception {
        AtomicReference<Object[]> r = new AtomicReference<>();
        auth.fetchLinkedStateWithCredential(activity, c, (result, state, player) -> r.set(new Object[]{result, state, player}));
        return await(r);
    }

    @Test
    public void linkFetchCurrentPlayer() throws Exception {
        String id = "a-" + System.nanoTime();
        // A fresh id that no player has linked yet yields LINK_CURRENT_PLAYER.
        assertEquals(LinkedState.LINK_CURRENT_PLAYER, fetch(google(id))[1]);
        // a link answered without an errorCode has not linked the account
        PlatformServer.start().route("/auth/channel/set", r -> new PlatformServer.Reply(404, "{\"error\":\"moved\"}"));
        assertFalse(link(google(id)).isSuccess());
        // Registering the session routes again replaces the 404 override, so the same credential
        // now links.
        SessionRoutes.register(PlatformServer.start());
        assertTrue(link(google(id)).isSuccess());
        // Once the id is linked to the signed-in player, fetching with it reports
        // PRESERVE_CURRENT_PLAYER.
        assertEquals(LinkedState.PRESERVE_CURRENT_PLAYER, fetch(google(id))[1]);
        Player player = auth.getCurrentPlayer(activity);
        assertEquals(Session.getInstance().getPlayerID(), player.getPlayerID());
        // The player's channel map is keyed by the credential's key, here googleKey, and holds the
        // id.
        assertEquals(id, player.getConnectedChannelsByAuthServer().get("googleKey"));

        // A negative first argument to Credential makes link fail with detail code -2002101.
        assertEquals(-2002101, link(new Credential(-1, "googleKey", id, new HashMap<>())).getDetailCode());
        // A null id makes fetch fail with -2001103, and the state is NONE.
        Object[] bad = fetch(new Credential(5, "googleKey", null, new HashMap<>()));
        assertEquals(-2001103, ((Result) bad[0]).getDetailCode());
        assertEquals(LinkedState.NONE, bad[1]);
    }

    @Test
    public void loadExistingThenNewPlayer() throws Exception {
        String id = "b-" + System.nanoTime();
        // owner is read before resetSession, so the later load can be checked to switch back to
        // this player.
        String owner = Session.getInstance().getPlayerID();
        assertTrue(link(google(id)).isSuccess());
        Session.getInstance().resetSession();
        AtomicReference<Result> r = new AtomicReference<>();
        Session.getInstance().signIn(r::set);
        assertEquals(0, await(r).getCode());
        // After the reset and a new sign-in, the account belongs to a player other than the one
        // signed in, so fetch reports LOAD_EXIST_PLAYER and load returns to owner.
        assertEquals(LinkedState.LOAD_EXIST_PLAYER, fetch(google(id))[1]);
        assertTrue(load(google(id)).isSuccess());
        assertEquals(owner, auth.getCurrentPlayer(activity).getPlayerID());

        // Appending n gives an id no player is linked to, which yields LOAD_NEW_PLAYER; load then
        // gives a player other than owner, linked to that id.
        assertEquals(LinkedState.LOAD_NEW_PLAYER, fetch(google(id + "n"))[1]);
        assertTrue(load(google(id + "n")).isSuccess());
        Player player = auth.getCurrentPlayer(activity);
        assertNotEquals(owner, player.getPlayerID());
        assertEquals(id + "n", player.getConnectedChannelsByAuthServer().get("googleKey"));

        // An empty key makes load fail with detail code -2003102.
        assertEquals(-2003102, load(new Credential(5, "", id, new HashMap<>())).getDetailCode());
    }
}
