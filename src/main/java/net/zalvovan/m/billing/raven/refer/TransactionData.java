/*
 * Holds one web-store purchase session and round-trips it through JSON. toJSONString writes the
 * four identity fields, the chosen itemId and the params object. getObject rebuilds an equal
 * instance from that text, copying each param. After construction only itemId and params change.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** One web-store ("self pay") session: who buys in which store, the item the page chose and extra params. */
public class TransactionData {
    private final String storeType, gameCode, platformId, platformCode;
    private String itemId;
    /**
     * The single params object is shared by addParam, getParam and both serialization methods.
     */
    private final JSONObject params = new JSONObject();

    public TransactionData(String storeType, String gameCode, String platformId, String platformCode) {
        this.storeType = storeType;
        this.gameCode = gameCode;
        this.platformId = platformId;
        this.platformCode = platformCode;
    }

    public String getStoreType() { return storeType; }
    public String getGameCode() { return gameCode; }
    public String getPlatformId() { return platformId; }
    public String getPlatformCode() { return platformCode; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }

    public void addParam(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty string, when the key is absent.
     */
    public String getParam(String key) { return params.optString(key, null); }

    public String toJSONString() throws JSONException {
        // org.json's put with a null value removes the key, so a null itemId is left out.
        // getObject then reads it back as null through its optString default.
        return new JSONObject().put("storeType", storeType).put("gameCode", gameCode).put("platformId", platformId)
                .put("platformCode", platformCode).put("itemId", itemId).put("params", params).toString();
    }

    public static TransactionData getObject(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        TransactionData d = new TransactionData(o.optString("storeType", null), o.optString("gameCode", null),
                o.optString("platformId", null), o.optString("platformCode", null));
        d.itemId = o.optString("itemId", null);
        // Throws JSONException if "params" is missing. toJSONString always writes this key, so its
        // own output always parses.
        JSONObject p = o.getJSONObject("params");
        for (Iterator<String> k = p.keys(); k.hasNext(); ) {
            String key = k.next();
            // Values are copied as stored, so non-string params survive. getParam then returns
            // them as text through optString.
            d.params.put(key, p.get(key));
        }
        return d;
    }
}
