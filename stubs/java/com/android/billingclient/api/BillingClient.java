/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), with only the members the
 * project calls. It plays the Play Store: products come from addProduct/addPhase, and it answers unpaid (a purchase
 * ends USER_CANCELED) unless a test sets pay. Purchases are signed (SHA1withRSA) with the key that licenseKey() gives.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    /** Whether the Play Store charges the account; only a test sets it. */
    public static boolean pay = false;
    private static String country = Locale.getDefault().getCountry();
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static KeyPair keys;

    public interface BillingResponseCode {
        int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, ITEM_UNAVAILABLE = 4, ERROR = 6,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public interface ProductType { String INAPP = "inapp", SUBS = "subs"; }

    /** The Play account's billing country changes (the host or a test plays the move). */
    public static void setCountry(String c) { country = c; }

    /** Adds a one-time product, or a subscription whose offer gets its pricing phases from addPhase. */
    public static void addProduct(String productId, String type, String name, String description) {
        products.put(productId, new ProductDetails(productId, type, name, description));
    }

    /** Sets a one-time product's price, or adds a pricing phase (in order) to a subscription's offer. */
    public static void addPhase(String productId, String billingPeriod, long micros, String currency, int cycles) {
        products.get(productId).phases.add(new ProductDetails.PricingPhase(billingPeriod, micros, currency, cycles));
    }

    /** The app's public license key (base64 X.509), as the Play Console shows it. */
    public static synchronized String licenseKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static synchronized KeyPair keys() {
        try {
            if (keys == null) {
                // The key pair is made once per process, so licenseKey() changes from run to run,
                // unlike the fixed key that the Play Console gives an app.
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                keys = g.generateKeyPair();
            }
            return keys;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        /**
         * Does nothing here, and this stub never produces a pending purchase, whereas the library
         * uses this call to turn on support for pending transactions.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    /**
     * The context is ignored here, while the library uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener l) { listener = l; }

    static BillingResult result(int code) { return new BillingResult(code, code == 0 ? "" : "response " + code); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        // Setup always succeeds on the next main-looper turn, and onBillingServiceDisconnected is
        // never called; the library can report a failed setup or a dropped connection.
        main.post(() -> { ready = true; l.onBillingSetupFinished(result(BillingResponseCode.OK)); });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product q : p.products) {
            ProductDetails d = products.get(q.id);
            if (d != null && d.getProductType().equals(q.type)) list.add(d);
        }
        main.post(() -> l.onProductDetailsResponse(result(ready ? 0 : BillingResponseCode.SERVICE_UNAVAILABLE), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams p) {
        if (!ready) return result(BillingResponseCode.SERVICE_UNAVAILABLE);
        // Only the first product in the list is bought, and any others are ignored.
        ProductDetails d = p.details.get(0).details;
        synchronized (owned) {
            for (Purchase o : owned) if (o.getProducts().contains(d.getProductId())) return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        main.post(() -> {
            if (!pay) { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null); return; }
            try {
                boolean subs = d.getProductType().equals(ProductType.SUBS);
                JSONObject j = new JSONObject().put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 23))
                        .put("packageName", activity.getPackageName()).put("productId", d.getProductId())
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1).put("autoRenewing", subs)
                        .put("acknowledged", false).put("obfuscatedProfileId", p.profileId);
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(keys().getPrivate());
                s.update(j.toString().getBytes("UTF-8"));
                Purchase bought = new Purchase(j.toString(), Base64.encodeToString(s.sign(), Base64.NO_WRAP));
                synchronized (owned) { owned.add(bought); }
                List<Purchase> list = new ArrayList<>();
                list.add(bought);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
            } catch (Exception e) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase o : owned) if (products.get(o.getProducts().get(0)).getProductType().equals(p.type)) list.add(o);
        }
        main.post(() -> l.onQueryPurchasesResponse(result(ready ? 0 : BillingResponseCode.SERVICE_UNAVAILABLE), list));
    }

    public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
        boolean had;
        synchronized (owned) { had = owned.removeIf(o -> o.getPurchaseToken().equals(p.token)); }
        main.post(() -> l.onConsumeResponse(result(had ? 0 : BillingResponseCode.ITEM_NOT_OWNED), p.token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        boolean had = false;
        synchronized (owned) { for (Purchase o : owned) if (o.getPurchaseToken().equals(p.token)) { o.acknowledged = true; had = true; } }
        boolean ok = had;
        main.post(() -> l.onAcknowledgePurchaseResponse(result(ok ? 0 : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    /** Play shows a message only for a subscription in trouble (declined payment); this store has none. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams p, InAppMessageResponseListener l) {
        main.post(() -> l.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return result(BillingResponseCode.OK);
    }

    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        String c = country;
        main.post(() -> l.onBillingConfigResponse(result(ready ? 0 : BillingResponseCode.SERVICE_UNAVAILABLE), ready ? new BillingConfig(c) : null));
    }
}
