/*
 * Maps one purchase record from the server to fields and writes it back as JSON. The constructor
 * reads with opt getters, so a missing key gives an empty string instead of an exception. It
 * splits the single incoming "marketTID" value into either marketTID or purchaseToken.
 * toJsonObject writes both as separate keys, so its output has a "purchaseToken" key that the
 * constructor never reads.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRemainData {
    public long         transactionId;       // 트랜잭션 ID
    public String       productId;          // 제품 ID
    public String       marketTID;          // 마켓 트랜잭션 ID
    public String       currencyCodeOnMarket;
    public String       amountMicrosOnMarket;
    public String       date;
    public String       storeCountry;
    public String       purchaseToken;

    public ServerRemainData(JSONObject json_obj) {
        try {
            // A missing key falls back to "0", so transactionId is also 0 when the key is absent.
            transactionId       = Long.parseLong(json_obj.optString("transactionId","0"));
        } catch (NumberFormatException e){
            // non-numeric value: transactionId stays 0
        }
        productId               = json_obj.optString("productId");
        currencyCodeOnMarket    = json_obj.optString("currencyCodeOnMarket");
        amountMicrosOnMarket    = json_obj.optString("amountMicrosOnMarket");
        date                    = json_obj.optString("date");
        storeCountry            = json_obj.optString("storeCountry");

        String marketTidOrToken = json_obj.optString("marketTID");
        // Only values that begin with "GPA" are kept as marketTID. Any other value, including an
        // empty one, goes to purchaseToken and leaves marketTID empty.
        if (marketTidOrToken.startsWith("GPA")) {
            marketTID       = marketTidOrToken;
            purchaseToken   = "";
        } else {
            marketTID       = "";
            purchaseToken   = marketTidOrToken;
        }
    }

    public JSONObject toJsonObject()
    {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("transactionId",transactionId);
            json_obj.put("productId",productId);
            json_obj.put("marketTID",marketTID);
            json_obj.put("currencyCodeOnMarket",currencyCodeOnMarket);
            json_obj.put("amountMicrosOnMarket",amountMicrosOnMarket);
            json_obj.put("date",date);
            json_obj.put("storeCountry",storeCountry);
            json_obj.put("purchaseToken",purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_obj;
    }
}
