/*
 * Stand-in for the platform's Play Games Recall endpoints, together with the Google Recall service behind them: a
 * recall session ID (made by the Play Games stand-in) names the Play Games player, and each game keeps one SDK
 * player ID per Play Games player.
 */
package platformserver;

import java.util.HashMap;
import java.util.Map;

public class PGSRoutes {
    static final Map<String, String> recalled = new HashMap<>();

    public static void register(PlatformServer server) {
        server.route("/pgs/recall/token", r -> token(r.form()));
        server.route("/pgs/recall/update", r -> update(r.form()));
    }

    /** The game and Play Games player of a recall session, or null for a malformed ID. */
    static String recallKey(Map<String, String> f) {
        String session = f.get("recallSessionId");
        int i = session == null ? -1 : session.lastIndexOf(':');
        return i <= 0 ? null : f.get("gameCode") + "|" + session.substring(0, i);
    }

    static synchronized PlatformServer.Reply token(Map<String, String> f) {
        String key = recallKey(f);
        if (key == null) return SessionRoutes.error(400, "invalid recallSessionId");
        String playerId = recalled.get(key);
        return playerId == null ? SessionRoutes.error(404, "no player is recalled for this Play Games player") : SessionRoutes.ok(Map.of("playerId", playerId));
    }

    static PlatformServer.Reply update(Map<String, String> f) {
        String key = recallKey(f);
        if (key == null) return SessionRoutes.error(400, "invalid recallSessionId");
        synchronized (SessionRoutes.class) {
            if (SessionRoutes.authorized(f) == null) return SessionRoutes.error(401, "invalid gameToken");
        }
        synchronized (PGSRoutes.class) { recalled.put(key, f.get("playerID")); }
        return SessionRoutes.ok(null);
    }
}
