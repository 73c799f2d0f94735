/*
 * The push server's part of the platform stand-in: token registration, the allow settings of each registered
 * token, channel settings and click logs, kept in memory.
 */
package platformserver;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushRoutes {
    /** token -> {gameCode, playerId, notice, game, nightNotice} */
    public static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public static final List<String> clicks = new CopyOnWriteArrayList<>();
    /** The custom channel settings (a JSON array) that push/channels serves. */
    public static volatile String channels = "[]";

    public static void register(PlatformServer server) {
        server.route("/push/register", r -> {
            JSONObject in = new JSONObject(r.body);
            String token = in.optString("token");
            if (token.isEmpty()) return new PlatformServer.Reply(400, "{\"error\":\"no token\"}");
            JSONObject device = devices.computeIfAbsent(token, t -> new JSONObject(
                    Map.of("notice", "NONE", "game", "NONE", "nightNotice", "NONE")));
            device.put("gameCode", in.optString("gameCode")).put("playerId", in.optString("playerId"));
            return new PlatformServer.Reply(200, "{}");
        });
        server.route("/push/allow", r -> {
            boolean post = r.method.equals("POST");
            JSONObject in = post ? new JSONObject(r.body) : new JSONObject(r.query);
            JSONObject device = devices.get(in.optString("token"));
            if (device == null) return new PlatformServer.Reply(404, "{\"error\":\"token not registered\"}");
            if (post) {
                for (String key : new String[]{"notice", "game", "nightNotice"}) device.put(key, in.getString(key));
            }
            return new PlatformServer.Reply(200, post ? "{}" : device.toString());
        });
        server.route("/push/channels", r -> new PlatformServer.Reply(200, channels));
        server.route("/push/click", r -> {
            clicks.add(r.body);
            return new PlatformServer.Reply(200, "{}");
        });
    }
}
