/*
 * Stand-in for the servers of the UI plug-ins: the coupon page, game info (run or install another game), the
 * review info, opinion page and reward of GameReview, and the exit view's promoted game with its banner image.
 * GMC2 keys pointing here (SessionRoutes.GMC2): couponUrl, gameInfoUrl, reviewInfoUrl, reviewUrl.
 */
package platformserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class UiPluginRoutes {
    /** The platform's games: game code -> {package name, scheme}. */
    public static final Map<String, String[]> GAMES = new ConcurrentHashMap<>(Map.of(
            "pi2017", new String[]{"tw.com.pridera.pi2017", "nmpi2017"},
            "marblepop", new String[]{"com.zalvovan.marblepop", "nmmarblepop"}));
    /** Players rewarded for a review, as gameCode/playerId. */
    public static final Set<String> REWARDED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger rewardSeq = new AtomicInteger();

    public static void register(PlatformServer s) {
        s.route("/coupon/coupon/events", r -> html("<h1>Coupons</h1><a href='commonwebshop://click?productCode=coupon_pack'>Buy</a>"
                + " <a href='run://com.zalvovan.marblepop'>Play</a> <a href='http://receiverewardok?action=" + s.url() + "/coupon/coupon/events'>Reward</a>"
                + " <a href='coupon://click/deeplink?url=nmpi2017%3A%2F%2Fcommonwebview%2Fshow%3Furl%3Dhttp%253A%252F%252Fexample.com'>Event</a>"
                + " <a href='couponInput'>Paste</a>"));
        s.route("/gameInfo", r -> gameInfo(r.query.get("target")));
        s.route("/reviewInfo/info", r -> review(r.form(), false));
        s.route("/reviewInfo/reward", r -> review(r.form(), true));
        for (String gameCode : GAMES.keySet()) {
            s.route("/review/reply/" + gameCode + "/99", r -> {
                if (!r.method.equals("POST")) {
                    return html("<form method='post'><textarea name='opinion'></textarea><button>Send</button></form>");
                }
                return html("<script>location.href='nm" + gameCode + "://customersupport/sent'</script>");
            });
        }
        s.route("/exit/info", r -> {
            String[] game = GAMES.get("marblepop");
            if (!"NMP".equals(r.query.get("platform")) || !GAMES.containsKey(r.query.get("gameCode"))) return json("{}");
            return json(new JSONObject().put("game", new JSONObject().put("imgUrl", s.url() + "/exit/banner.png")
                    .put("link", "http://[run]" + game[1]).put("seq", 7)).toString());
        });
        s.route("/exit/banner.png", r -> new PlatformServer.Reply(200, png(), "image/png"));
    }

    private static PlatformServer.Reply gameInfo(String target) throws Exception {
        for (Map.Entry<String, String[]> e : GAMES.entrySet()) {
            String[] g = e.getValue();
            if (e.getKey().equals(target) || g[0].equals(target) || g[1].equals(target)) {
                return json(new JSONObject().put("errorCode", 0).put("gameCode", e.getKey()).put("packageName", g[0])
                        .put("scheme", g[1]).put("marketUrl", "market://details?id=" + g[0]).toString());
            }
        }
        return json("{\"errorCode\":404,\"errorMessage\":\"no game " + target + "\"}");
    }

    private static PlatformServer.Reply review(Map<String, String> f, boolean reward) throws Exception {
        String[] game = GAMES.get(f.get("gameCode"));
        String user = f.get("gameCode") + "/" + f.get("idpUserNo");
        if (game == null || SessionRoutes.authorized(Map.of("playerID", f.getOrDefault("idpUserNo", ""), "gameToken", f.getOrDefault("gameToken", ""))) == null) {
            return json("{\"errorCode\":401,\"errorMessage\":\"unknown game or invalid gameToken\"}");
        }
        if (reward) {
            if (!REWARDED.add(user)) return json("{\"errorCode\":409,\"errorMessage\":\"already rewarded\"}");
            return json(new JSONObject().put("errorCode", 0).put("rewardCode", "REVIEW-" + rewardSeq.incrementAndGet()).toString());
        }
        return json(new JSONObject().put("errorCode", 0).put("title", "Enjoying the game?").put("description", "Review it and get 100 gems.")
                .put("buttonMarket", "Review").put("buttonOpinion", "Opinion").put("buttonLater1", "Later").put("buttonLater2", "Never")
                .put("rewardTitle", "Thank you!").put("rewardDesc", "100 gems were sent to your mailbox.").put("buttonClose", "OK")
                .put("marketUrl", new JSONObject().put("googlePackage", game[0]).put("tStorePackage", game[0]))
                .put("accessCount", 2).put("open", true).put("rewarded", REWARDED.contains(user)).toString());
    }

    private static PlatformServer.Reply json(String body) { return new PlatformServer.Reply(200, body); }

    private static PlatformServer.Reply html(String body) {
        return new PlatformServer.Reply(200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** A small generated banner. */
    private static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3949AB));
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
