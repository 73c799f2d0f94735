/*
 * Stand-in for the platform's session servers: GMC2 settings, the auth gateway (player sign-in, channel links), the
 * OTP account transfer and the log collector, all kept in memory.
 */
package platformserver;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SessionRoutes {
    /** The GMC2 values; "{server}" becomes the server's base URL. Other areas may add their keys. */
    public static final Map<String, String> GMC2 = new ConcurrentHashMap<>();
    /** Every log body posted to /log. */
    public static final List<String> LOGS = Collections.synchronizedList(new ArrayList<>());
    static final int MAX_OTP_FAILS = 5;

    static class Player {
        final String id, joinedCountryCode, region;
        String token;
        Map<String, Object> cipher;
        final Map<Integer, String> channels = new TreeMap<>();
        final List<Map<String, Object>> otpHistory = new ArrayList<>();

        Player(String id, String country) {
            this.id = id;
            joinedCountryCode = country;
            region = "KR".equals(country) ? "KOREA" : "GLOBAL";
        }
    }

    static final Map<String, Player> players = new HashMap<>();
    static final Map<String, String> playerByDevice = new HashMap<>();
    /** Device keys allowed to sign in as a player they don't hold yet (a channel load or an OTP copy). */
    static final Map<String, String> grants = new HashMap<>();
    static final Map<String, String> channelOwner = new HashMap<>();
    static final Map<String, String> otpOwner = new HashMap<>();
    static final Map<String, int[]> otpFails = new HashMap<>();
    static final Map<String, LocalDateTime> otpLockedUntil = new HashMap<>();
    /** OTP -> the end of its life (null: no limit). */
    static final Map<String, LocalDateTime> otpExpiry = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    /** The player who signed in last (SocialRoutes.linkSignedIn links channel accounts to them). */
    static String lastSignedIn;

    static {
        for (String key : new String[]{"gatewayUrl", "gatewayUrl_auth", "gatewayUrl_webview", "gatewayUrl_push"}) GMC2.put(key, "{server}");
        GMC2.put("logUrl", "{server}/log");
        GMC2.put("secureLogUrl", "{server}/log");
        // HttpAsyncTask treats a request to the latency host as a latency ping, so it must differ from the server's
        GMC2.put("latencyUrl", "http://localhost:{port}/latency");
        for (String key : new String[]{"couponUrl", "reviewUrl", "reviewInfoUrl", "gameInfoUrl", "selfCertificationUrl", "coppaUrl", "ageGateUrl"}) {
            GMC2.put(key, "{server}/" + key.replace("Url", ""));
        }
    }

    public static void register(PlatformServer server) {
        PlatformServer.Handler settings = r -> {
            Map<String, Object> data = new TreeMap<>();
            String port = server.url().substring(server.url().lastIndexOf(':') + 1);
            GMC2.forEach((k, v) -> data.put(k, v.replace("{server}", server.url()).replace("{port}", port)));
            String locale = r.query.getOrDefault("locale", "");
            data.put("countryCode", locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "");
            data.put("clientIP", "127.0.0.1"); // the server listens on the loopback only
            return ok(data);
        };
        server.route("/gmc2/settings", settings);
        server.route("/", settings); // the host points the GMC2 URL at the server's base URL
        server.route("/auth/signIn", r -> signIn(r.form()));
        server.route("/auth/channel", r -> getChannel(r.query));
        server.route("/auth/channel/set", r -> setChannel(r.form()));
        server.route("/otp/issue", r -> issueOTP(r.form()));
        server.route("/otp/info", r -> otp(r.form(), false));
        server.route("/otp/copy", r -> otp(r.form(), true));
        server.route("/log", r -> {
            LOGS.add(r.body);
            return ok(null);
        });
    }

    /** A player who plays on another device, where the OTP otp was issued to them (the calls files' other device). */
    public static synchronized void addPlayer(String playerID, String otp) {
        players.put(playerID, new Player(playerID, ""));
        otpOwner.put(otp, playerID);
    }

    /** The kit name of each new-version platform log (logId 6) received, sorted (the calls files print it). */
    public static List<String> versionLogs() throws Exception {
        List<String> kits = new ArrayList<>();
        synchronized (LOGS) {
            for (String log : LOGS) {
                JSONObject o = new JSONObject(log);
                if (o.optInt("logId") == 6) kits.add(o.getJSONObject("desc").optString("kitName"));
            }
        }
        Collections.sort(kits);
        return kits;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String channelKey(int code) {
        return code == 5 ? "googleKey" : "channel" + code + "Key";
    }

    static synchronized PlatformServer.Reply signIn(Map<String, String> f) {
        String playerID = f.get("playerID"), deviceKey = f.get("deviceKey");
        if (isEmpty(playerID) || isEmpty(deviceKey) || isEmpty(f.get("gameCode"))) return error(400, "playerID, deviceKey and gameCode are required");
        Player p = players.get(playerID);
        if (p != null && !playerID.equals(playerByDevice.get(deviceKey)) && !playerID.equals(grants.get(deviceKey))) {
            return error(403, "this device may not sign in as " + playerID);
        }
        if (p == null && playerByDevice.containsKey(deviceKey)) p = players.get(playerByDevice.get(deviceKey));
        if (p == null) {
            p = new Player(playerID, f.getOrDefault("countryCode", ""));
            players.put(playerID, p);
        }
        grants.remove(deviceKey);
        playerByDevice.put(deviceKey, p.id);
        p.token = hex(16);
        lastSignedIn = p.id;
        Map<String, Object> player = playerJson(p);
        player.put("deviceKey", deviceKey);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("player", player);
        data.put("accessToken", p.token);
        data.put("cipherKeyList", List.of(Map.of("cipherType", "RC4_40", "secretKey", hex(5)),
                Map.of("cipherType", "AES_128_CBC", "secretKey", hex(16), "aesInitialVector", hex(16))));
        return ok(data);
    }

    static Map<String, Object> playerJson(Player p) {
        Map<String, Object> player = new LinkedHashMap<>();
        player.put("playerId", p.id);
        player.put("gameRegion", p.region);
        player.put("joinedCountryCode", p.joinedCountryCode);
        p.channels.forEach((code, id) -> player.put(channelKey(code), id));
        return player;
    }

    /** The player whose gameToken the request carries, or null. */
    static Player authorized(Map<String, String> f) {
        Player p = players.get(f.get("playerID"));
        return p != null && p.token != null && p.token.equals(f.get("gameToken")) ? p : null;
    }

    static synchronized PlatformServer.Reply getChannel(Map<String, String> q) {
        if (authorized(q) == null) return error(401, "invalid gameToken");
        String owner = channelOwner.get(q.get("channelCode") + ":" + q.get("channelID"));
        if (owner == null) return error(404, "no player has this channel account");
        Map<String, Object> data = playerJson(players.get(owner));
        data.keySet().retainAll(Set.of("playerId", "gameRegion", "joinedCountryCode"));
        return ok(data);
    }

    static synchronized PlatformServer.Reply setChannel(Map<String, String> f) {
        Player p = authorized(f);
        if (p == null) return error(401, "invalid gameToken");
        int code = Integer.parseInt(f.getOrDefault("channelCode", "-1"));
        String channelID = null;
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getKey().toLowerCase().endsWith("userid")) channelID = e.getValue();
        }
        if (isEmpty(channelID)) return error(400, "no channel user id in the request");
        if (code == 5 && isEmpty(f.get("googleAuthCode"))) return error(401, "googleAuthCode is empty");
        String key = code + ":" + channelID, owner = channelOwner.get(key), target = f.get("targetPlayerID");
        if (p.id.equals(target)) {
            if (owner != null && !owner.equals(p.id)) return error(409, "the channel account belongs to another player");
            String old = p.channels.put(code, channelID);
            if (old != null) channelOwner.remove(code + ":" + old);
            channelOwner.put(key, p.id);
        } else {
            if (owner == null || !owner.equals(target)) return error(409, "the channel account does not belong to " + target);
            grants.put(f.get("deviceKey"), target);
        }
        return ok(null);
    }

    /** An OTP of otpLength digits (8), valid for otpLifeCycle seconds (no limit), with the history of otpHistoryPeriod days (all); 0 or none: the default. */
    static synchronized PlatformServer.Reply issueOTP(Map<String, String> f) {
        Player p = authorized(f);
        if (p == null) return error(401, "invalid gameToken");
        int length = Integer.parseInt(f.getOrDefault("otpLength", "0")), life = Integer.parseInt(f.getOrDefault("otpLifeCycle", "0"));
        int days = Integer.parseInt(f.getOrDefault("otpHistoryPeriod", "0"));
        otpOwner.values().removeIf(p.id::equals);
        String otp;
        do {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < (length > 0 ? length : 8); i++) digits.append(random.nextInt(10));
            otp = digits.toString();
        } while (otpOwner.containsKey(otp));
        otpOwner.put(otp, p.id);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        otpExpiry.put(otp, life > 0 ? now.plusSeconds(life) : null);
        String since = now.minusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("otp", otp);
        data.put("otpAuthenticationHistoryList", p.otpHistory.stream()
                .filter(h -> days <= 0 || since.compareTo((String) h.get("creationDate")) <= 0).collect(Collectors.toList()));
        return ok(data);
    }

    /** OTP info or copy; each wrong OTP counts against the asking player, who is locked out after MAX_OTP_FAILS. */
    static synchronized PlatformServer.Reply otp(Map<String, String> f, boolean copy) {
        Player p = authorized(f);
        if (p == null) return error(401, "invalid gameToken");
        int[] fails = otpFails.computeIfAbsent(p.id, k -> new int[1]);
        LocalDateTime until = otpLockedUntil.get(p.id), now = LocalDateTime.now(ZoneOffset.UTC);
        if (until != null && now.isAfter(until)) {
            otpLockedUntil.remove(p.id);
            until = null;
            fails[0] = 0;
        }
        LocalDateTime expiry = otpExpiry.get(f.get("otp"));
        String owner = expiry != null && now.isAfter(expiry) ? null : otpOwner.get(f.get("otp"));
        if (until == null && owner == null && ++fails[0] >= MAX_OTP_FAILS) {
            until = now.plusMinutes(10);
            otpLockedUntil.put(p.id, until);
        }
        if (until != null || owner == null) {
            Map<String, Object> restrict = new LinkedHashMap<>();
            restrict.put("failCount", fails[0]);
            restrict.put("retryDateTime", until == null ? "" : until.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            return reply(until != null ? 429 : 404, until != null ? "too many wrong OTPs" : "unknown OTP", Map.of("restrictOTPInput", restrict));
        }
        fails[0] = 0;
        Player o = players.get(owner);
        if (!copy) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("otp", f.get("otp"));
            info.put("playerId", o.id);
            info.put("region", o.region);
            info.put("otpAuthenticationHistoryList", o.otpHistory);
            return ok(Map.of("otpInfo", info));
        }
        if (o == p) return error(400, "the OTP belongs to this player");
        otpOwner.remove(f.get("otp"));
        Map<String, Object> history = new LinkedHashMap<>();
        history.put("gameCode", f.get("gameCode"));
        history.put("playerId", p.id);
        history.put("creationDate", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        o.otpHistory.add(history);
        grants.put(f.get("deviceKey"), o.id);
        return ok(Map.of("playerId", o.id));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static PlatformServer.Reply ok(Object data) {
        return reply(0, null, data);
    }

    static PlatformServer.Reply error(int code, String message) {
        return reply(code, message, null);
    }

    static PlatformServer.Reply reply(int errorCode, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        if (message != null) body.put("errorMessage", message);
        if (data != null) body.put("resultData", data);
        return new PlatformServer.Reply(200, json(body));
    }

    /** JSON text of maps, lists, strings, numbers and booleans. */
    public static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            s.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (s.length() > 1) s.append(',');
                s.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (o instanceof Iterable) {
            s.append('[');
            for (Object x : (Iterable<?>) o) s.append(s.length() > 1 ? "," : "").append(json(x));
            return s.append(']').toString();
        }
        s.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}
