package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

/**
 * What to buy: the game server's purchase request, {"itemId":"...", ...}. Every key goes with the reservation to the
 * billing server (worldId and characterId name a subscription's owner).
 */
public class PurchaseData {
    final JSONObject params;
    final String itemId;
    final boolean subscription;

    public PurchaseData(String serverResponse) {
        // Requests parsed from the server are never subscriptions. Only getSubsPurchaseData sets
        // the flag.
        this(parse(serverResponse), false);
    }

    private PurchaseData(JSONObject params, boolean subscription) {
        this.params = params;
        // An absent itemId gives null, not an empty string.
        this.itemId = params.optString("itemId", null);
        this.subscription = subscription;
    }

    /**
     * Malformed or null text gives an empty object, so the constructor never throws and itemId
     * ends up null.
     */
    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static PurchaseData getSubsPurchaseData(String itemId, String userCI, String userLevel) {
        JSONObject p = new JSONObject();
        try {
            p.put("itemId", itemId).put("userCI", userCI).put("userLevel", userLevel);
        } catch (Exception e) {
            // A failed put is only logged. The data is still built with whatever keys were set.
            e.printStackTrace();
        }
        return new PurchaseData(p, true);
    }
}
