package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What to consume: the game server's answer after granting the items, {"transactionIds":["..."]}. isPurchase tells
 * whether they come from a purchase just made (true) or from the remaining transactions (false).
 */
public class ConsumeData {
    /**
     * Sent as "isPurchase" to the server when consuming.
     */
    final boolean isPurchase;
    final List<String> transactionIds = new ArrayList<>();

    public ConsumeData(boolean isPurchase, String serverResponse) {
        this.isPurchase = isPurchase;
        try {
            JSONArray ids = new JSONObject(serverResponse).getJSONArray("transactionIds");
            // A reply without the array leaves the list empty.
            for (int i = 0; i < ids.length(); i++) transactionIds.add(ids.getString(i));
        } catch (Exception e) {
            // no ids: consumeItems answers PARAMETER_INVALIDATE
        }
    }
}
