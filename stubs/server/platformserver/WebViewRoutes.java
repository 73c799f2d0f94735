/*
 * Stand-in for the servers of the WebView kit: the promotion list of each location with its pages, and the mobile
 * self-certification pages. GMC2 keys pointing here: gatewayUrl_webview (promotion/list), selfCertificationUrl.
 */
package platformserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewRoutes {
    /** Promotions by location: {pid, url (a page here when empty), contentsType, useNotShowToday}; config is sent with every list. */
    public static final Map<Integer, List<JSONObject>> PROMOTIONS = new ConcurrentHashMap<>();
    public static volatile JSONObject config = new JSONObject(Map.of("strokeColor", "#3366FF", "useDim", true));

    static {
        PROMOTIONS.put(1, List.of(promotion("main1", true), promotion("main2", false)));
        PROMOTIONS.put(2, List.of(promotion("event1", true)));
        PROMOTIONS.put(801, List.of(promotion("monitor1", false)));
    }

    static JSONObject promotion(String pid, boolean notShowToday) {
        return new JSONObject(Map.of("pid", pid, "url", "", "contentsType", 1, "useNotShowToday", notShowToday));
    }

    public static void register(PlatformServer s) {
        s.route("/promotion/list", r -> {
            Map<String, String> q = r.query;
            int location = Integer.parseInt(q.getOrDefault("location", "0"));
            if (isEmpty(q.get("gameCode"))) return json(400, "gameCode is required", null);
            if ((location < 801 || location > 900) && isEmpty(q.get("playerId"))) return json(401, "not signed in", null);
            JSONArray list = new JSONArray();
            for (JSONObject p : PROMOTIONS.getOrDefault(location, List.of())) {
                JSONObject item = new JSONObject(p.toString());
                if (item.optString("url").isEmpty()) item.put("url", s.url() + "/promotion/page?pid=" + p.getString("pid"));
                list.put(item);
            }
            return json(0, null, new JSONObject().put("promotionList", list).put("config", config));
        });
        s.route("/promotion/page", r -> html("<h1>Promotion " + r.query.get("pid") + "</h1>"
                + "<a href='nmpi2017://promotion/show?url=" + s.url() + "/promotion/page%3Fpid%3Ddetail'>More</a>"
                + " <a href='nmpi2017://promotion/run?gamecode=marblepop'>Play</a>"
                + " <a href='market://details?id=com.zalvovan.marblepop'>Install</a>"));
        s.route("/selfCertification/s3/mobileSelfAuth", r -> {
            Map<String, String> f = r.form();
            SessionRoutes.Player p = "POST".equals(r.method) ? SessionRoutes.players.get(f.get("playerId")) : null;
            boolean ok = p != null && p.token != null && p.token.equals(f.get("gameToken")) && !isEmpty(f.get("gameCode"));
            String next = s.url() + "/selfCertification/s3/" + (ok ? "catchMobileSelfAuthComplete" : "catchMobileSelfAuthError");
            return html(ok ? "<h1>Identity check</h1><a href='" + next + "'>Confirm</a>" : "<script>location.href='" + next + "'</script>");
        });
        s.route("/selfCertification/s3/catchMobileSelfAuthComplete", r -> html("<h1>Verified</h1>" + closeScript()));
        s.route("/selfCertification/s3/catchMobileSelfAuthError", r -> html("<h1>Not verified</h1>" + closeScript()));
    }

    private static String closeScript() {
        return "<script>native.postMessage(JSON.stringify({method: 'close'}))</script>";
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static PlatformServer.Reply json(int errorCode, String message, JSONObject body) throws Exception {
        JSONObject o = body == null ? new JSONObject() : body;
        o.put("errorCode", errorCode);
        if (message != null) o.put("errorMessage", message);
        return new PlatformServer.Reply(200, o.toString());
    }

    private static PlatformServer.Reply html(String body) {
        return new PlatformServer.Reply(200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
