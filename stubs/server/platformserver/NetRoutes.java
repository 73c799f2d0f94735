/*
 * Stand-in for the platform's game-log collector (the old API's Log.sendGameLog): it checks and keeps each game log
 * posted to <logUrl>/game.
 */
package platformserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetRoutes {
    /** Every accepted game log, as posted. */
    public static final List<JSONObject> GAME_LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void register(PlatformServer server) {
        server.route("/log/game", r -> {
            JSONObject log = new JSONObject(r.body);
            if (!"game".equals(log.optString("logType")) || !log.has("logId") || !log.has("logDetailId") || log.optString("gameCode").isEmpty()) {
                return SessionRoutes.error(400, "logType game, logId, logDetailId and gameCode are required");
            }
            GAME_LOGS.add(log);
            return SessionRoutes.ok(null);
        });
    }
}
