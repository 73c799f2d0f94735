package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetMarketSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetUserSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnShowInAppMessageListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.listener.OnStoreCountryChangeListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases: items and purchases at the market (Play Billing, client made on first use with the SDK's
 * activity) checked by the billing server (base URL = GMC2 value URL_KEY). The int returns are 0 when the call
 * started, else the IAPResponse code that the listener also gets.
 */
public class IAP {
    private static final String TAG = "IAP";
    /**
     * Session URL name of the billing server; without it, post answers NOT_SIGNED_IN and purchase
     * answers INITIALIZE_FAIL.
     */
    public static final String URL_KEY = "iapUrl";
    /** Market (Configuration) value of the web store: purchase opens its page (PayView) instead of the market. */
    public static final String STORE_TYPE_SELF_PAY = "selfpay";
    /**
     * openSubscriptionManagement adds sku and package to it for a single subscription.
     */
    private static final String SUBSCRIPTION_MANAGEMENT_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * Shared success result, reused instead of being built on each call.
     */
    private static final IAPResult OK = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

    /**
     * Built once by connect, with the application context and onPurchasesUpdated as its listener;
     * never replaced.
     */
    private static BillingClient client;
    /**
     * Callbacks waiting for a connection attempt; only the first one added starts it, and all of
     * them get the same result.
     */
    private static final List<Consumer<IAPResult>> waiting = new ArrayList<>();
    /**
     * Product details by product id, filled by queryType and never cleared; a re-query overwrites
     * the entry. purchaseOnMarket and onPurchasesUpdated read it after querying.
     */
    private static final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * Set just before the billing flow launches, and cleared when its answer arrives or the launch
     * fails; while it is set, purchaseOnMarket refuses new purchases.
     */
    private static OnPurchaseListener purchaseListener;
    /**
     * The server's reservation for that purchase, whose productId and transactionId
     * onPurchasesUpdated needs for verifying.
     */
    private static JSONObject purchaseTx;
    /**
     * storeCountry is written by fetchCountry and sent with verify. adid arrives asynchronously
     * after the client is built and goes into each Purchase, null until then.
     */
    private static String storeCountry, adid;
    private static OnStoreCountryChangeListener countryListener;

    /**
     * On network or parse failure both objects are null; on a server error, reply holds the parsed
     * answer and resultData is null.
     */
    private interface ServerListener { void onReply(IAPResult r, JSONObject resultData, JSONObject reply); }

    /**
     * Lists the server's items that the market also knows, in the server's order; items the market
     * lacks are dropped without an error. Always returns 0, so failures arrive only through the
     * listener.
     */
    public static int skuList(final OnSkuListener l) {
        post("/items", new JSONObject(), (r, data, reply) -> {
            if (!r.isSuccess()) { l.onSkuList(r, null); return; }
            // A reply without items acts as an empty array, so the listener gets OK and an empty
            // list.
            JSONArray items = data.optJSONArray("items") == null ? new JSONArray() : data.optJSONArray("items");
            queryDetails(items, q -> {
                if (!q.isSuccess()) { l.onSkuList(q, null); return; }
                List<IAPSku> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    ProductDetails d = details.get(items.optJSONObject(i).optString("productId"));
                    if (d != null) list.add(new IAPSku(items.optJSONObject(i), d));
                }
                l.onSkuList(OK, list);
            });
        });
        return 0;
    }

    /**
     * Outside the web store this is purchaseOnMarket. In the web store the page's result code and
     * text are dropped: the listener gets only the result, always with a null purchase.
     */
    public static int purchase(PurchaseData d, OnPurchaseListener l) {
        if (!STORE_TYPE_SELF_PAY.equals(storeType())) return purchaseOnMarket(d, l);
        SessionImpl s = SessionImpl.getInstance();
        Activity a = activity();
        // Checked up front so the error is both reported and returned synchronously.
        if (a == null || s.getUrl(URL_KEY) == null) return fail(l, new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL));
        TransactionData t = new TransactionData(storeType(), Configuration.getGameCode(), s.getPlayerID(), Configuration.getZone());
        t.setItemId(d.itemId);
        PayView.startSelfPay(a, new PayEnvironment(s.getUrl(URL_KEY) + "/pay", true), t, '0',
                (IAPResult r, int code, String result) -> l.onPurchase(r, null));
        return 0;
    }

    /**
     * Subscriptions always go to the market, even in the web store; the return code is dropped.
     */
    public static void subscribe(PurchaseData d, OnPurchaseListener l) {
        purchaseOnMarket(d, l);
    }

    /** Reserves a transaction for d's item at the server, buys it at the market, and has the server verify it. */
    public static int purchaseOnMarket(final PurchaseData d, final OnPurchaseListener l) {
        // An empty item id fails synchronously, and its code is returned.
        if (TextUtils.isEmpty(d.itemId)) return fail(l, new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
        // A launched billing flow blocks another one, since onPurchasesUpdated has a single
        // listener slot.
        if (purchaseListener != null)
            return fail(l, new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE, 0, "another purchase is in progress"));
        JSONObject body = new JSONObject();
        try {
            // /reserve answers with the reservation, which the following steps read for productId,
            // kindType and transactionId.
            body.put("itemId", d.itemId).put("subscription", d.subscription).put("params", d.params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/reserve", body, (r, tx, reply) -> {
            if (!r.isSuccess()) { l.onPurchase(r, null); return; }
            // The reservation itself is the one-item list, so its kindType picks an in-app or a
            // subscription query.
            queryDetails(new JSONArray().put(tx), q -> {
                ProductDetails pd = details.get(tx.optString("productId"));
                Activity a = activity();
                // A successful query that found no product, or no activity to launch from, becomes
                // MARKET_ERROR with ITEM_UNAVAILABLE as its detail.
                if (q.isSuccess() && (pd == null || a == null))
                    q = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR, BillingResponseCode.ITEM_UNAVAILABLE, "no market product or activity");
                if (!q.isSuccess()) { l.onPurchase(q, null); return; }
                BillingFlowParams.ProductDetailsParams.Builder p = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd);
                // Subscriptions use the first offer's token; in-app products need none.
                if (pd.getSubscriptionOfferDetails() != null) p.setOfferToken(pd.getSubscriptionOfferDetails().get(0).getOfferToken());
                // Stored before launching, because the market's answer comes later through
                // onPurchasesUpdated.
                purchaseListener = l;
                purchaseTx = tx;
                BillingResult b = client.launchBillingFlow(a, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(p.build()))
                        .setObfuscatedProfileId(tx.optString("transactionId")).build());
                // A launch that fails frees the slot and reports the mapped market result.
                if (b.getResponseCode() != BillingResponseCode.OK) {
                    purchaseListener = null;
                    l.onPurchase(market(b), null);
                }
            });
        });
        return 0;
    }

    /**
     * Market answer to the billing flow. The slot is read and cleared first, so every outcome
     * frees it for the next purchase.
     */
    private static void onPurchasesUpdated(BillingResult b, List<com.android.billingclient.api.Purchase> list) {
        final OnPurchaseListener l = purchaseListener;
        final JSONObject tx = purchaseTx;
        purchaseListener = null;
        if (l == null) return; // not ours to report: getRemainTransactions picks it up
        // USER_CANCELED maps to PURCHASE_CANCELD. An OK answer with no purchases reaches the
        // listener as OK with a null purchase.
        if (b.getResponseCode() != BillingResponseCode.OK || list == null || list.isEmpty()) { l.onPurchase(market(b), null); return; }
        // Only the first purchase of the update is handled.
        final com.android.billingclient.api.Purchase p = list.get(0);
        // A pending purchase is reported without verification; the slot is already free.
        if (p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PENDING) {
            l.onPurchase(new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING), null);
            return;
        }
        // Cached by the query in purchaseOnMarket.
        ProductDetails pd = details.get(tx.optString("productId"));
        JSONObject body = new JSONObject();
        try {
            body.put("transactionId", tx.optString("transactionId")).put("purchaseData", p.getOriginalJson())
                    .put("signature", p.getSignature()).put("storeCountry", storeCountry);
            // One-time products send their own price; subscriptions send the first pricing phase
            // of the first offer. Amounts are micros as text, e.g. 4.99 is "4990000".
            if (pd.getOneTimePurchaseOfferDetails() != null) {
                body.put("currencyCodeOnMarket", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode())
                        .put("amountMicrosOnMarket", String.valueOf(pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros()));
            } else {
                List<ProductDetails.PricingPhase> ph = pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                body.put("currencyCodeOnMarket", ph.get(0).getPriceCurrencyCode())
                        .put("amountMicrosOnMarket", String.valueOf(ph.get(0).getPriceAmountMicros()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/verify", body, (r, data, reply) -> {
            if (!r.isSuccess()) {
                // A server refusal becomes BILL_VERIFY_ERROR, keeping the server's code and
                // message; network and other errors pass on unchanged.
                l.onPurchase(r.getResponse() == IAPResult.IAPResponse.SERVER_ERROR.getResponse()
                        ? new IAPResult(IAPResult.IAPResponse.BILL_VERIFY_ERROR, r.getDetailCode(), r.getMessage()) : r, null);
                return;
            }
            final Purchase purchase = purchase(data, p);
            List<com.android.billingclient.api.Purchase> ack = new ArrayList<>();
            // Only subscriptions are acknowledged here; in-app purchases stay unconsumed until
            // consumeItems.
            if (pd.getSubscriptionOfferDetails() != null) ack.add(p);
            // If acknowledging fails, the listener gets that error and no purchase, even though
            // the server has verified it.
            settle(ack, false, s -> l.onPurchase(s, s.isSuccess() ? purchase : null));
        });
    }

    /** Consumes the transactions at the market (those it still holds), then at the server. */
    public static int consumeItems(final ConsumeData d, final OnConsumeItemsListener l) {
        // Also covers a server answer that ConsumeData could not parse; the error is reported and
        // returned synchronously.
        if (d.transactionIds.isEmpty()) {
            l.onConsumeItems(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }
        // Only in-app purchases are looked up, so subscriptions are never consumed here.
        owned(ProductType.INAPP, (r, owned) -> {
            if (!r.isSuccess()) { l.onConsumeItems(r); return; }
            List<com.android.billingclient.api.Purchase> held = new ArrayList<>();
            for (com.android.billingclient.api.Purchase p : owned)
                if (d.transactionIds.contains(p.getAccountIdentifiers().getObfuscatedProfileId())) held.add(p);
            // Consumes one purchase at a time; the first market failure stops the chain, and the
            // server is not called.
            settle(held, true, s -> {
                if (!s.isSuccess()) { l.onConsumeItems(s); return; }
                JSONObject body = new JSONObject();
                try {
                    // All ids go to the server, not only those the market held; isPurchase is
                    // passed through unchanged.
                    body.put("transactionIds", new JSONArray(d.transactionIds)).put("isPurchase", d.isPurchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The listener gets the /consume result alone.
                post("/consume", body, (c, data, reply) -> l.onConsumeItems(c));
            });
        });
        return 0;
    }

    public static int getRemainTransactions(OnGetRemainTransactionsListener l) {
        // In-app purchases, with no signature.
        remain(ProductType.INAPP, null, l);
        return 0;
    }

    /** The server takes the open subscription purchases as delivered; the market's are acknowledged. */
    public static void consumeRemainSubscriptions(String inappDataSignature, OnGetRemainTransactionsListener l) {
        remain(ProductType.SUBS, inappDataSignature, l);
    }

    /** The market's purchases go to the server, which verifies the ones it had not yet and lists the open ones. */
    private static void remain(final String type, final String signature, final OnGetRemainTransactionsListener l) {
        owned(type, (r, owned) -> {
            if (!r.isSuccess()) { l.onGetRemainTransactions(r, null); return; }
            JSONObject body = new JSONObject();
            try {
                JSONArray ps = new JSONArray();
                for (com.android.billingclient.api.Purchase p : owned)
                    ps.put(new JSONObject().put("purchaseData", p.getOriginalJson()).put("signature", p.getSignature()));
                // Android's JSONObject.put drops the key when the value is null, so in-app calls
                // send no inappDataSignature.
                body.put("purchases", ps).put("subscription", type.equals(ProductType.SUBS)).put("inappDataSignature", signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            post("/remain", body, (s, data, reply) -> {
                if (!s.isSuccess()) { l.onGetRemainTransactions(s, null); return; }
                // Missing transactions give an empty list.
                JSONArray txs = data.optJSONArray("transactions");
                List<Purchase> list = new ArrayList<>();
                List<com.android.billingclient.api.Purchase> ack = new ArrayList<>();
                for (int i = 0; txs != null && i < txs.length(); i++) {
                    com.android.billingclient.api.Purchase market = null;
                    for (com.android.billingclient.api.Purchase p : owned)
                        if (txs.optJSONObject(i).optString("transactionId").equals(p.getAccountIdentifiers().getObfuscatedProfileId())) market = p;
                    list.add(purchase(txs.optJSONObject(i), market));
                    // Only subscriptions are acknowledged; in-app purchases wait for consumeItems.
                    if (market != null && type.equals(ProductType.SUBS)) ack.add(market);
                }
                // A failed acknowledge drops the whole list.
                settle(ack, false, ackResult -> l.onGetRemainTransactions(ackResult, ackResult.isSuccess() ? list : null));
            });
        });
    }

    public static void getUserSubscriptions(final OnGetUserSubscriptionsListener l) {
        post("/subscriptions", new JSONObject(), (r, data, reply) -> {
            if (!r.isSuccess()) { l.OnGetUserSubscriptions(r, null); return; }
            try {
                // Built from the whole reply, not from resultData; a parse failure becomes
                // SERVER_ERROR with detail 0.
                l.OnGetUserSubscriptions(r, new SubscriptionInfo(reply));
            } catch (JSONException e) {
                l.OnGetUserSubscriptions(new IAPResult(IAPResult.IAPResponse.SERVER_ERROR, 0, e.getMessage()), null);
            }
        });
    }

    public static void getMarketSubscriptions(final OnGetMarketSubscriptionsListener l) {
        owned(ProductType.SUBS, (r, owned) -> {
            if (!r.isSuccess()) { l.OnGetMarketSubscriptions(r, null); return; }
            List<MarketSubscriptionInfoItem> list = new ArrayList<>();
            // Status comes from the market alone: pending is PENDING, auto-renewing is ACTIVE, and
            // anything else is CANCELED. Only the first product of each purchase is used.
            for (com.android.billingclient.api.Purchase p : owned)
                list.add(new MarketSubscriptionInfoItem(p.getProducts().get(0),
                        p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PENDING ? MarketSubscriptionInfoItem.Status.PENDING
                                : p.isAutoRenewing() ? MarketSubscriptionInfoItem.Status.ACTIVE : MarketSubscriptionInfoItem.Status.CANCELED));
            l.OnGetMarketSubscriptions(r, list);
        });
    }

    public static int antiFraud(final OnFraudListener l) {
        // Returns 0 at once; only the server's result reaches the listener.
        post("/antiFraud", new JSONObject(), (r, data, reply) -> l.onFraud(r));
        return 0;
    }

    public static void showInAppMessage(final OnShowInAppMessageListener l) {
        connect(c -> {
            Activity a = activity();
            // Having no activity to show over turns a successful connection into INITIALIZE_FAIL.
            if (c.isSuccess() && a == null) c = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            if (!c.isSuccess()) { l.onResult(c, -1, null); return; }
            // Each message answer goes to the listener with OK, plus the market's own code and
            // token.
            BillingResult b = client.showInAppMessages(a, InAppMessageParams.newBuilder()
                            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build(),
                    m -> l.onResult(OK, m.getResponseCode(), m.getPurchaseToken()));
            // A refused call reports -1 and no token.
            if (b.getResponseCode() != BillingResponseCode.OK) l.onResult(market(b), -1, null);
        });
    }

    /** Opens the market's subscription page, for sku when given. */
    public static IAPResult openSubscriptionManagement(String sku) {
        Activity a = activity();
        if (a == null) return new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
        Uri.Builder u = Uri.parse(SUBSCRIPTION_MANAGEMENT_URL).buildUpon();
        // For sku "gold" the URL gets ?sku=gold&package= plus the app's package; without a sku it
        // opens the general page.
        if (!TextUtils.isEmpty(sku)) u.appendQueryParameter("sku", sku).appendQueryParameter("package", a.getPackageName());
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, u.build()));
            // OK only means that an activity took the intent.
            return OK;
        } catch (ActivityNotFoundException e) {
            return new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE, 0, e.getMessage());
        }
    }

    /** The market account's country as last fetched (null before the first fetch); fetches it again. */
    public static String getStoreCountry() {
        // Returns the value known now and refreshes it in the background, so a call made before
        // any fetch has finished gives null.
        connect(c -> { if (c.isSuccess()) fetchCountry(); });
        return storeCountry;
    }

    /** Called when a fetch finds another country than the one known before. */
    public static void setStoreCountyChangeListener(OnStoreCountryChangeListener l) {
        // Holds one listener; setting another replaces it, and null removes it.
        countryListener = l;
    }

    private static void fetchCountry() {
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (b, config) -> {
            // A failed fetch is ignored, and the old value is kept.
            if (b.getResponseCode() != BillingResponseCode.OK || config == null) return;
            String old = storeCountry;
            storeCountry = config.getCountryCode();
            // The first value found is not reported, only changes: null to "US" stays silent,
            // while "US" to "KR" calls the listener with "KR".
            if (old != null && !old.equals(storeCountry) && countryListener != null) countryListener.onChanged(storeCountry);
        });
    }

    private static Activity activity() {
        return ActivityManager.getInstance().getActivity();
    }

    private static String storeType() {
        // Compared with STORE_TYPE_SELF_PAY by purchase, and sent as storeType to the server.
        return Configuration.getMarket();
    }

    /**
     * Reports r and returns its code, so callers can do both in one return.
     */
    private static int fail(OnPurchaseListener l, IAPResult r) {
        l.onPurchase(r, null);
        return r.getResponse();
    }

    /**
     * The detail code is the billing response code; OK maps to the shared OK.
     */
    private static IAPResult market(BillingResult b) {
        if (b.getResponseCode() == BillingResponseCode.OK) return OK;
        if (b.getResponseCode() == BillingResponseCode.USER_CANCELED)
            return new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD, b.getResponseCode(), b.getDebugMessage());
        return new IAPResult(IAPResult.IAPResponse.MARKET_ERROR, b.getResponseCode(), b.getDebugMessage());
    }

    private static Purchase purchase(JSONObject server, com.android.billingclient.api.Purchase market) {
        Activity a = activity();
        // Application id is the current activity's package, null without an activity;
        // productGroupId becomes the market group id.
        return new Purchase(new ServerRemainData(server), market, storeType(), a == null ? null : a.getPackageName(),
                server.optString("productGroupId"), adid);
    }

    /** Runs then once the market client is connected (made on first use). */
    private static void connect(Consumer<IAPResult> then) {
        Activity a = activity();
        // Without an activity no client is built, and the caller gets INITIALIZE_FAIL at once.
        if (a == null) { then.accept(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL)); return; }
        if (client == null) {
            // The application context keeps the client from holding on to the activity.
            client = BillingClient.newBuilder(a.getApplicationContext()).setListener(IAP::onPurchasesUpdated).enablePendingPurchases().build();
            // Fetched once, when the client is first built.
            Utils.getAdvertisingId(a, id -> adid = id);
        }
        // A ready client runs then at once, on the caller's thread.
        if (client.isReady()) { then.accept(OK); return; }
        waiting.add(then);
        // A later caller arriving while a connection is under way only waits; startConnection runs
        // once per attempt.
        if (waiting.size() > 1) return;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult b) {
                IAPResult r = market(b);
                // A successful connection also refreshes the store country.
                if (r.isSuccess()) fetchCountry();
                // Copied and cleared before running, so a callback that calls connect again after
                // a failure starts a new attempt instead of joining a finished one.
                List<Consumer<IAPResult>> all = new ArrayList<>(waiting);
                waiting.clear();
                for (Consumer<IAPResult> c : all) c.accept(r);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; the next connect finds the client not ready and connects again.
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * owned is null when connecting failed.
     */
    private interface OwnedListener { void onOwned(IAPResult r, List<com.android.billingclient.api.Purchase> owned); }

    private static void owned(String type, OwnedListener l) {
        connect(c -> {
            if (!c.isSuccess()) { l.onOwned(c, null); return; }
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (b, list) -> l.onOwned(market(b), list));
        });
    }

    /** Market details for the items (inapp, then subs) into the details map. */
    private static void queryDetails(JSONArray items, Consumer<IAPResult> done) {
        connect(c -> {
            if (!c.isSuccess()) { done.accept(c); return; }
            List<QueryProductDetailsParams.Product> inapp = new ArrayList<>(), subs = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                // A kindType of "SUBS" queries as a subscription; any other value, or none,
                // queries as in-app.
                boolean isSubs = "SUBS".equals(items.optJSONObject(i).optString("kindType"));
                (isSubs ? subs : inapp).add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(items.optJSONObject(i).optString("productId")).setProductType(isSubs ? ProductType.SUBS : ProductType.INAPP).build());
            }
            // Subscriptions are queried only after the in-app query succeeds; the first failure
            // ends the lookup.
            queryType(inapp, r -> {
                if (r.isSuccess()) queryType(subs, done);
                else done.accept(r);
            });
        });
    }

    private static void queryType(List<QueryProductDetailsParams.Product> products, Consumer<IAPResult> done) {
        // An empty group skips the market call and counts as OK.
        if (products.isEmpty()) { done.accept(OK); return; }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (b, list) -> {
            // Products the market does not know are simply absent, which callers read as
            // unavailable.
            for (ProductDetails d : list) details.put(d.getProductId(), d);
            done.accept(market(b));
        });
    }

    /** Consumes (or acknowledges, skipping acknowledged ones) the purchases at the market, one after another. */
    private static void settle(List<com.android.billingclient.api.Purchase> ps, boolean consume, Consumer<IAPResult> done) {
        // The list is emptied as the chain goes, so callers pass lists they own.
        if (ps.isEmpty()) { done.accept(OK); return; }
        com.android.billingclient.api.Purchase p = ps.remove(0);
        if (consume) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    (b, token) -> { if (b.getResponseCode() != BillingResponseCode.OK) done.accept(market(b)); else settle(ps, true, done); });
        } else if (p.isAcknowledged()) {
            // Purchases that are already acknowledged are skipped without a call.
            settle(ps, false, done);
        } else {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    b -> { if (b.getResponseCode() != BillingResponseCode.OK) done.accept(market(b)); else settle(ps, false, done); });
        }
    }

    /** A billing server call for the signed-in player; the reply is {"errorCode":0,"errorMessage":..,"resultData":{..}}. */
    private static void post(String path, JSONObject body, ServerListener l) {
        SessionImpl s = SessionImpl.getInstance();
        String base = s.getUrl(URL_KEY);
        // A missing billing URL or a session that is not signed in answers NOT_SIGNED_IN without
        // sending anything.
        if (base == null || s.getStatus() != SessionStatus.SIGNED) { l.onReply(new IAPResult(IAPResult.IAPResponse.NOT_SIGNED_IN), null, null); return; }
        try {
            // Session fields are added into the caller's own body object.
            body.put("gameCode", Configuration.getGameCode()).put("playerId", s.getPlayerID()).put("gameToken", s.getGameToken())
                    .put("deviceKey", s.getDeviceKey()).put("storeType", storeType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpAsyncTask(base + path).execute(body, (result, response) -> {
            if (!result.isSuccess()) {
                // A transport failure becomes NETWORK_ERROR with the transport's code.
                l.onReply(new IAPResult(IAPResult.IAPResponse.NETWORK_ERROR, result.getCode(), result.getMessage()), null, null);
                return;
            }
            try {
                JSONObject o = new JSONObject(response);
                // A nonzero errorCode gives SERVER_ERROR with that code as detail, e.g.
                // {"errorCode":12} gives detail 12 and no resultData. A reply without errorCode
                // throws into the bad-reply branch.
                if (o.getInt("errorCode") != 0)
                    l.onReply(new IAPResult(IAPResult.IAPResponse.SERVER_ERROR, o.getInt("errorCode"), o.optString("errorMessage")), null, o);
                else
                    l.onReply(OK, o.optJSONObject("resultData"), o);
            } catch (JSONException e) {
                // Unparsable text gives SERVER_ERROR with detail 0, with the raw reply in the
                // message.
                l.onReply(new IAPResult(IAPResult.IAPResponse.SERVER_ERROR, 0, "bad reply: " + response), null, null);
            }
        });
    }
}
