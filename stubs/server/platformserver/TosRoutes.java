/*
 * Stand-in for the Terms of Service servers: the COPPA status of each player of a game (register, status), the
 * guardian e-mail page and the purchase-limit page. GMC2 keys: coppaUrl (SessionRoutes), useCoppa, coppaCountries,
 * buyLimitUrl. Status replies are {"resultCode":200|1000 (none)|1002 (exists)|4xx,"resultMessage":..,"resultData":{"state":n}}.
 */
package platformserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TosRoutes {
    /** "gameCode:playerId" -> COPPA state (1..7). A guardian's refusal (5) is written here. */
    public static final Map<String, Integer> STATES = new ConcurrentHashMap<>();

    public static void register(PlatformServer s) {
        SessionRoutes.GMC2.put("useCoppa", "true");
        SessionRoutes.GMC2.put("coppaCountries", "{\"US\":13}");
        SessionRoutes.GMC2.put("buyLimitUrl", "{server}/buylimit");
        s.route("/coppa/coppa", r -> html("<h1>Parental consent (under " + r.query.get("coppaAge") + ")</h1><form action='nm"
                + r.query.get("gameCode") + "://nmwebview/coppa'>Parent's e-mail <input name='email'><input type='hidden' name='status' value='4'>"
                + "<input type='submit'></form>"));
        s.route("/coppa/status", r -> {
            PlatformServer.Reply error = check(r.query);
            if (error != null) return error;
            Integer state = STATES.get(r.query.get("gameCode") + ":" + r.query.get("playerId"));
            return state == null ? reply(1000, "not registered", null) : reply(200, "OK", new JSONObject().put("state", state));
        });
        s.route("/coppa/register", r -> {
            Map<String, String> f = r.form();
            PlatformServer.Reply error = check(f);
            if (error != null) return error;
            int state = Integer.parseInt(f.getOrDefault("status", "0"));
            if (state < 1 || state > 7) return reply(400, "invalid status", null);
            if (STATES.putIfAbsent(f.get("gameCode") + ":" + f.get("playerId"), state) != null) return reply(1002, "status already exists", null);
            return reply(200, "OK", null);
        });
        s.route("/buylimit", r -> html("<h1>Monthly purchase limit</h1><a href='nm" + r.query.get("gameCode")
                + "://nmwebview/buylimit?level=2&expire=" + (System.currentTimeMillis() / 1000 + 30 * 86400) + "'>Up to 5,000 a month</a>"));
    }

    private static PlatformServer.Reply check(Map<String, String> q) throws Exception {
        if (isEmpty(q.get("gameCode")) || isEmpty(q.get("playerId"))) return reply(400, "gameCode and playerId are required", null);
        synchronized (SessionRoutes.class) {
            if (!SessionRoutes.players.containsKey(q.get("playerId"))) return reply(404, "unknown player", null);
        }
        return null;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static PlatformServer.Reply reply(int code, String message, JSONObject data) throws Exception {
        return new PlatformServer.Reply(200, new JSONObject().put("resultCode", code).put("resultMessage", message).putOpt("resultData", data).toString());
    }

    private static PlatformServer.Reply html(String body) {
        return new PlatformServer.Reply(200, ("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
