/*
 * Stand-in for the platform's parts that the old API's views and push reach: the notice, cafe, customer-support,
 * more-games, reward and free-charge pages, the reward data, and on the push gateway the pushes sent to players, each
 * player's use-push switches and per-world allow settings, kept in memory. GMC2 keys added here: noticeUrl, cafeUrl,
 * customerSupportUrl, moreGamesUrl, rewardUrl, freeChargeUrl, exitInfoUrl (UiPluginRoutes' /exit/info).
 */
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds the page URLs to GMC2 and serves the pages as HTML, mostly built from query parameters. The
 * reward-data, push and world routes read a form and refuse a bad gameToken with 401 before doing
 * anything else. A push reaches a recipient only if SessionRoutes knows that player and neither
 * switch 0 nor the switch for its notification ID is set to false. A switch that was never set
 * counts as on, and each delivery is added to SENT. Only /reward/data replaces {server} in image
 * URLs with this server's URL.
 */
public class NetUiRoutes {
    /** Reward code -> {rewardCode, gameName, rewardDescription, itemImageUrl ("{server}" is the server)}. */
    public static final Map<String, Map<String, Object>> REWARDS = new ConcurrentHashMap<>();
    /** Each push delivered: "from>to#notificationID:message". */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());
    /** Player -> notification ID -> use (0: all of the player's pushes). */
    static final Map<String, Map<Integer, Boolean>> uses = new ConcurrentHashMap<>();
    /** Player -> world ID -> {worldID, notice, game, nightNotice}. */
    static final Map<String, Map<String, Map<String, Object>>> worlds = new ConcurrentHashMap<>();

    static {
        reward("R100", "Marble Pop", "100 gems");
        reward("R200", "Marble Pop", "A golden marble");
    }

    static void reward(String code, String game, String description) {
        REWARDS.put(code, Map.of("rewardCode", code, "gameName", game, "rewardDescription", description, "itemImageUrl", "{server}/exit/banner.png"));
    }

    public static void register(PlatformServer s) {
        for (String key : new String[]{"noticeUrl", "cafeUrl", "customerSupportUrl", "moreGamesUrl", "rewardUrl", "freeChargeUrl"}) {
            SessionRoutes.GMC2.put(key, "{server}/" + key.replace("Url", ""));
        }
        SessionRoutes.GMC2.put("exitInfoUrl", "{server}/exit/info");
        s.route("/notice", r -> html("<h1>Notice</h1><p>Maintenance on Monday 05:00-07:00 (location " + r.query.get("location") + ")</p>"));
        s.route("/cafe", r -> html("<h1>Cafe " + r.query.get("cafeId") + "</h1><p>Welcome to the players' forum.</p>"));
        String[] pages = {"Home", "FAQ", "Inquiry", "Guide", "InquiryHistory"};
        for (String page : pages) {
            s.route("/customerSupport/" + page, r -> {
                StringBuilder links = new StringBuilder();
                for (String p : pages) links.append(" <a href='").append(s.url()).append("/customerSupport/").append(p).append("'>").append(p).append("</a>");
                return html("<h1>Customer support: " + page + "</h1>" + links);
            });
        }
        s.route("/moreGames", r -> {
            StringBuilder games = new StringBuilder("<h1>More games</h1>");
            for (String game : UiPluginRoutes.GAMES.keySet()) {
                games.append("<a href='nm").append(r.query.get("gameCode")).append("://nmwebview/run?gamecode=").append(game).append("'>").append(game).append("</a> ");
            }
            return html(games.toString());
        });
        s.route("/reward", r -> {
            StringBuilder list = new StringBuilder("<h1>Your rewards</h1>");
            for (String code : r.query.getOrDefault("rewardCodes", "").split(",")) {
                Map<String, Object> reward = REWARDS.get(code);
                if (reward != null) list.append("<p>").append(reward.get("gameName")).append(": ").append(reward.get("rewardDescription")).append("</p>");
            }
            return html(list + "<a href='nm" + r.query.get("gameCode") + "://nmwebview/reward'>Receive</a>");
        });
        s.route("/reward/data", r -> {
            Map<String, String> f = r.form();
            if (SessionRoutes.authorized(f) == null) return SessionRoutes.error(401, "invalid gameToken");
            List<Map<String, Object>> list = new ArrayList<>();
            for (String code : f.getOrDefault("rewardCodes", "").split(",")) {
                Map<String, Object> reward = REWARDS.get(code);
                if (reward == null) continue;
                Map<String, Object> item = new LinkedHashMap<>(reward);
                item.put("itemImageUrl", item.get("itemImageUrl").toString().replace("{server}", s.url()));
                list.add(item);
            }
            return SessionRoutes.ok(Map.of("list", list));
        });
        s.route("/freeCharge", r -> html("<h1>Free charge</h1><p>Install Marble Pop and get 50 gems.</p><a href='nm" + r.query.get("gameCode")
                + "://nmwebview/run?gamecode=marblepop'>Install</a> <a href='nm" + r.query.get("gameCode") + "://nmwebview/reward'>Done</a>"));
        s.route("/push/send", r -> player(r, (p, f) -> {
            JSONArray to = new JSONArray(f.getOrDefault("playerIDs", "[]"));
            int id = Integer.parseInt(f.getOrDefault("notificationID", "0")), sent = 0;
            for (int i = 0; i < to.length(); i++) {
                Map<Integer, Boolean> use = uses.getOrDefault(to.getString(i), Map.of());
                if (!SessionRoutes.players.containsKey(to.getString(i)) || !use.getOrDefault(0, true) || !use.getOrDefault(id, true)) continue;
                SENT.add(p + ">" + to.getString(i) + "#" + id + ":" + f.get("message"));
                sent++;
            }
            return SessionRoutes.ok(Map.of("sent", sent));
        }));
        s.route("/push/use/set", r -> player(r, (p, f) -> {
            uses.computeIfAbsent(p, k -> new TreeMap<>()).put(Integer.parseInt(f.get("notificationID")), Boolean.parseBoolean(f.get("use")));
            return SessionRoutes.ok(null);
        }));
        s.route("/push/use", r -> player(r, (p, f) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            uses.getOrDefault(p, Map.of()).forEach((id, use) -> list.add(Map.of("notificationID", id, "use", use)));
            return SessionRoutes.ok(Map.of("list", list));
        }));
        s.route("/push/worlds/set", r -> player(r, (p, f) -> {
            JSONArray in = new JSONArray(f.getOrDefault("worlds", "[]"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject w = in.getJSONObject(i);
                worlds.computeIfAbsent(p, k -> new TreeMap<>()).put(w.getString("worldID"), Map.of("worldID", w.getString("worldID"),
                        "notice", w.getString("notice"), "game", w.getString("game"), "nightNotice", w.getString("nightNotice")));
            }
            return SessionRoutes.ok(null);
        }));
        s.route("/push/worlds", r -> player(r, (p, f) -> SessionRoutes.ok(Map.of("list", new ArrayList<>(worlds.getOrDefault(p, Map.of()).values())))));
    }

    interface PlayerHandler { PlatformServer.Reply handle(String playerID, Map<String, String> form) throws Exception; }

    /** Answers a form post of the signed-in player (gameCode, playerID, gameToken). */
    private static PlatformServer.Reply player(PlatformServer.Request r, PlayerHandler h) throws Exception {
        Map<String, String> f = r.form();
        SessionRoutes.Player p = SessionRoutes.authorized(f);
        return p == null ? SessionRoutes.error(401, "invalid gameToken") : h.handle(p.id, f);
    }

    private static PlatformServer.Reply html(String body) {
        return new PlatformServer.Reply(200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
