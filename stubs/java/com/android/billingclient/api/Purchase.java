/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }
    private final String json, signature;
    private final JSONObject o;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws org.json.JSONException {
        json = jsonPurchaseInfo;
        this.signature = signature;
        o = new JSONObject(json);
    }

    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public String getPurchaseToken() { return o.optString("purchaseToken"); }
    public List<String> getProducts() { return Collections.singletonList(o.optString("productId")); }
    public int getPurchaseState() { return o.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED; }
    public boolean isAutoRenewing() { return o.optBoolean("autoRenewing"); }
    /**
     * This reads a field that only acknowledgePurchase sets, not the JSON's "acknowledged" value
     * as the library does, so a Purchase rebuilt from JSON reports false.
     */
    public boolean isAcknowledged() { return acknowledged; }

    public AccountIdentifiers getAccountIdentifiers() { return new AccountIdentifiers(o.optString("obfuscatedProfileId", null)); }

    public static final class AccountIdentifiers {
        private final String profileId;
        AccountIdentifiers(String p) { profileId = p; }
        public String getObfuscatedProfileId() { return profileId; }
    }
}
