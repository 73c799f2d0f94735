/*
 * The billing server's part of the platform stand-in: the store's items, transactions (reserved, verified against the
 * market's signature, consumed), remaining transactions, user subscriptions, anti-fraud and the web store page.
 * Replies are {"errorCode":0,"errorMessage":..,"resultData":{..}}; errorCode is non-zero on refusal.
 */
package platformserver;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IAPRoutes {
    public static final Map<String, JSONObject> items = Collections.synchronizedMap(new LinkedHashMap<>());
    /** transactionId -> {transactionId, playerId, item, params, state: RESERVED|VERIFIED|CONSUMED, ...} */
    public static final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    /** playerId -> failed verifications */
    public static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public static final int FRAUD_LIMIT = 3;
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 100);

    /** Adds a one-time item to the store, as the store's console does. */
    public static void addItem(String itemId, String productId, String name, String itemGroupId, String productGroupId) throws Exception {
        items.put(itemId, new JSONObject().put("itemId", itemId).put("productId", productId).put("kindType", "INAPP")
                .put("itemName", name).put("source", "google").put("itemGroupId", itemGroupId).put("productGroupId", productGroupId));
    }

    /** Adds a subscription item (period: ISO-8601, e.g. P1M), used by the player (PID). */
    public static void addSubscription(String itemId, String productId, String name, String productGroupId, String period) throws Exception {
        addItem(itemId, productId, name, productGroupId, productGroupId);
        items.get(itemId).put("kindType", "SUBS").put("period", period).put("targetType", "PID").put("discountTargetType", "PID");
    }

    private static PlatformServer.Reply reply(int code, String message, JSONObject data) throws Exception {
        return new PlatformServer.Reply(200, new JSONObject().put("errorCode", code).put("errorMessage", message).put("resultData", data).toString());
    }

    private interface Route { PlatformServer.Reply handle(JSONObject in, String player) throws Exception; }

    /** A route for a signed-in player (playerId with a game token). */
    private static void route(PlatformServer s, String path, Route r) {
        s.route("/iap" + path, q -> {
            JSONObject in = new JSONObject(q.body);
            String player = in.optString("playerId");
            if (SessionRoutes.authorized(Map.of("playerID", player, "gameToken", in.optString("gameToken"))) == null)
                return reply(401, "invalid gameToken", null);
            return r.handle(in, player);
        });
    }

    public static void register(PlatformServer s) {
        SessionRoutes.GMC2.put("iapUrl", "{server}/iap");
        route(s, "/items", (in, p) -> reply(0, "OK", new JSONObject().put("items", new JSONArray(items.values()))));
        route(s, "/reserve", (in, p) -> {
            JSONObject item = items.get(in.optString("itemId"));
            if (item == null) return reply(404, "unknown item", null);
            if (in.optBoolean("subscription") != item.getString("kindType").equals("SUBS")) return reply(400, "wrong item kind", null);
            String id = Long.toString(ids.incrementAndGet());
            transactions.put(id, new JSONObject().put("transactionId", id).put("playerId", p).put("item", item)
                    .put("params", in.optJSONObject("params")).put("state", "RESERVED"));
            return reply(0, "OK", new JSONObject(item.toString()).put("transactionId", id));
        });
        route(s, "/verify", (in, p) -> {
            String error = verify(p, in.optString("purchaseData"), in.optString("signature"), in);
            JSONObject tx = transactions.get(in.optString("transactionId"));
            return error != null ? reply(422, error, null) : reply(0, "OK", remain(tx));
        });
        route(s, "/consume", (in, p) -> {
            JSONArray ids = in.getJSONArray("transactionIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject tx = transactions.get(ids.getString(i));
                if (tx == null || !tx.getString("playerId").equals(p) || !tx.getString("state").equals("VERIFIED"))
                    return reply(409, "transaction " + ids.getString(i) + " is not open", null);
            }
            for (int i = 0; i < ids.length(); i++) transactions.get(ids.getString(i)).put("state", "CONSUMED");
            return reply(0, "OK", new JSONObject());
        });
        route(s, "/remain", (in, p) -> {
            JSONArray ps = in.optJSONArray("purchases");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject tx = transactions.get(new JSONObject(ps.getJSONObject(i).getString("purchaseData")).optString("obfuscatedProfileId"));
                if (tx != null && tx.getString("state").equals("RESERVED"))
                    verify(p, ps.getJSONObject(i).getString("purchaseData"), ps.getJSONObject(i).getString("signature"), in);
            }
            boolean subs = in.optBoolean("subscription");
            JSONArray open = new JSONArray();
            for (JSONObject tx : transactions.values()) {
                if (!tx.getString("playerId").equals(p) || !tx.getString("state").equals("VERIFIED")
                        || subs != tx.getJSONObject("item").getString("kindType").equals("SUBS")) continue;
                open.put(remain(tx));
                if (subs) tx.put("state", "CONSUMED");
            }
            return reply(0, "OK", new JSONObject().put("transactions", open));
        });
        route(s, "/subscriptions", (in, p) -> {
            JSONArray subs = new JSONArray();
            for (JSONObject tx : transactions.values()) {
                JSONObject item = tx.getJSONObject("item");
                if (!tx.getString("playerId").equals(p) || tx.getString("state").equals("RESERVED") || !item.getString("kindType").equals("SUBS")) continue;
                JSONObject market = new JSONObject(tx.getString("purchaseData"));
                long start = market.getLong("purchaseTime");
                long end = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).plus(Period.parse(item.getString("period"))).toInstant().toEpochMilli();
                JSONObject params = tx.optJSONObject("params") == null ? new JSONObject() : tx.getJSONObject("params");
                subs.put(new JSONObject().put("productGroupId", item.getString("productGroupId")).put("productCode", item.getString("productId"))
                        .put("status", System.currentTimeMillis() > end ? "EXPIRED" : market.optBoolean("autoRenewing") ? "ACTIVE" : "CANCELED")
                        .put("startTime", start).put("endTime", end).put("worldId", params.optString("worldId"))
                        .put("characterId", params.optString("characterId")).put("marketCode", tx.getString("storeType"))
                        .put("marketOrderId", market.getString("orderId")).put("autoRenew", market.optBoolean("autoRenewing")));
            }
            return reply(0, "OK", new JSONObject().put("playerId", p).put("gameCode", in.optString("gameCode")).put("subscriptions", subs));
        });
        route(s, "/antiFraud", (in, p) -> failures.getOrDefault(p, 0) >= FRAUD_LIMIT
                ? reply(403, "too many failed purchase verifications", null) : reply(0, "OK", new JSONObject()));
        s.route("/iap/pay", q -> {
            StringBuilder b = new StringBuilder("<html><body><script>function responsePay(c,t){document.getElementById('r').textContent=c;}</script>");
            for (JSONObject item : items.values())
                if (item.getString("kindType").equals("INAPP"))
                    b.append("<button onclick=\"IAP.requestPay('").append(item.getString("itemId")).append("','").append(ids.incrementAndGet())
                            .append("')\">").append(item.getString("itemName")).append("</button>");
            return new PlatformServer.Reply(200, b.append("<p id=r></p><button onclick=\"IAP.closeView()\">Close</button></body></html>")
                    .toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
    }

    /** Verifies a market purchase for the player's reserved transaction; null when it passes. */
    private static String verify(String player, String data, String signature, JSONObject in) throws Exception {
        String error = null;
        JSONObject market = new JSONObject(data);
        JSONObject tx = transactions.get(market.optString("obfuscatedProfileId"));
        boolean signed;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BillingClient.licenseKey()))));
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            signed = sig.verify(Base64.getDecoder().decode(signature));
        } catch (SignatureException | IllegalArgumentException e) {
            signed = false;
        }
        if (!signed) error = "bad signature";
        else if (tx == null || !tx.getString("playerId").equals(player) || !tx.getString("transactionId").equals(in.optString("transactionId", tx.getString("transactionId"))))
            error = "unknown transaction";
        else if (!tx.getString("state").equals("RESERVED")) error = "transaction already verified";
        else if (!market.getString("productId").equals(tx.getJSONObject("item").getString("productId"))) error = "product mismatch";
        else if (market.getInt("purchaseState") != 0) error = "not purchased";
        if (error != null) {
            failures.merge(player, 1, Integer::sum);
            return error;
        }
        tx.put("state", "VERIFIED").put("purchaseData", data).put("storeType", in.optString("storeType"))
                .put("storeCountry", in.optString("storeCountry")).put("currencyCodeOnMarket", in.optString("currencyCodeOnMarket"))
                .put("amountMicrosOnMarket", in.optString("amountMicrosOnMarket")).put("date", Instant.now().toString());
        return null;
    }

    /** The ServerRemainData form of a verified transaction. */
    private static JSONObject remain(JSONObject tx) throws Exception {
        JSONObject market = new JSONObject(tx.getString("purchaseData"));
        return new JSONObject().put("transactionId", tx.getString("transactionId")).put("productId", market.getString("productId"))
                .put("marketTID", market.getString("orderId")).put("currencyCodeOnMarket", tx.optString("currencyCodeOnMarket"))
                .put("amountMicrosOnMarket", tx.optString("amountMicrosOnMarket")).put("date", tx.getString("date"))
                .put("storeCountry", tx.optString("storeCountry")).put("productGroupId", tx.getJSONObject("item").getString("productGroupId"));
    }
}
