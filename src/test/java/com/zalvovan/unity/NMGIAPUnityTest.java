/*
 * Calls the NMGIAPUnity bridge functions as the game side does: each call gets a handler number,
 * and Settle.reply returns the JSON message sent for that number. setUp starts the local
 * PlatformServer, sets up three products with price phases in BillingClient and matching items in
 * IAPRoutes, then creates and signs in a session, waiting on each callback. BillingClient.pay
 * decides whether a market purchase goes through; it starts false, so cases first see the cancel
 * path and then set it true. The last case switches the market to self-pay and drives the web
 * store through PayPage.
 */
package com.zalvovan.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.until;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.Session;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import platformserver.IAPRoutes;
import platformserver.PlatformServer;
import unityhost.PayPage;
import unityhost.Settle;

@RunWith(RobolectricTestRunner.class)
public class NMGIAPUnityTest {
    /**
     * Static and only ever incremented, so each call in this class gets a handler number no
     * earlier call used.
     */
    private static int handler = 100;
    private Activity activity;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        ConfigurationImpl.getInstance().setGMC2Url(server.url());
        // Selects the store billing path; payViewRunsTheWebStore later switches the market to
        // self-pay.
        ConfigurationImpl.getInstance().set("market", "google");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NMGUnityPlayer.setGameObject("Game");
        BillingClient.pay = false;
        BillingClient.addProduct("gem100", "inapp", "100 Gems", "a pile of gems");
        // Prices are in micros: 1_990_000 is 1.99 USD, which skuList shows as AMOUNT 1.99 and
        // DISP_AMOUNT $1.99.
        BillingClient.addPhase("gem100", null, 1_990_000, "USD", 0);
        BillingClient.addProduct("gem500", "inapp", "500 Gems", "a heap of gems");
        BillingClient.addPhase("gem500", null, 7_990_000, "USD", 0);
        BillingClient.addProduct("vip", "subs", "VIP", "monthly perks");
        // vip has a free first phase P1W with one cycle, then 4.99 USD per P1M; the list reports
        // the first as DISCOUNT.
        BillingClient.addPhase("vip", "P1W", 0, "USD", 1);
        BillingClient.addPhase("vip", "P1M", 4_990_000, "USD", 0);
        // Server items map product numbers to store products: G100 to gem100, G500 to gem500 and
        // VIP1 to vip with period P1M.
        IAPRoutes.addItem("G100", "gem100", "100 Gems", "gems", "gems");
        IAPRoutes.addItem("G500", "gem500", "500 Gems", "gems", "gems");
        IAPRoutes.addSubscription("VIP1", "vip", "VIP", "vip", "P1M");
        boolean[] done = {false, false};
        Session.createSession(activity, r -> done[0] = r.isSuccess());
        // until blocks until the callback sets the flag, so signIn runs only after the session was
        // created.
        until(() -> done[0]);
        Session.getInstance().signIn(r -> done[1] = r.isSuccess());
        until(() -> done[1]);
    }

    /** Runs a bridge call with a new handlerNum and returns its message to Unity. */
    static JSONObject reply(IntConsumer call) throws Exception {
        // Each call takes the next handler number, and the reply is fetched by that number.
        int h = ++handler;
        call.accept(h);
        return Settle.reply(h);
    }

    static int code(JSONObject m) throws Exception {
        // Every reply carries result.code; the checks below treat 0 as success.
        return m.getJSONObject("result").getInt("code");
    }

    @Test
    public void skuListJoinsServerItemsWithMarketPrices() throws Exception {
        JSONArray skus = reply(NMGIAPUnity::nmg_iap_skuList).getJSONArray("skuList");
        // Two gem items and the subscription, with vip last.
        assertEquals(3, skus.length());
        JSONObject gem = skus.getJSONObject(0), vip = skus.getJSONObject(2);
        assertEquals("G100 gem100 1.99 1990000 USD $ $1.99", gem.getString("PRODUCT_NO") + " " + gem.getString("STORE_PRODUCT_NO") + " "
                + gem.getString("AMOUNT") + " " + gem.getLong("AMOUNT_MICROS") + " " + gem.getString("CURRENCY_CD") + " "
                + gem.getString("CURRENCY_SYMBOL") + " " + gem.getString("DISP_AMOUNT"));
        assertFalse(gem.has("SUBSCRIPTION_INFO"));
        JSONObject sub = vip.getJSONObject("SUBSCRIPTION_INFO");
        assertEquals("P1M 4 1 PID", sub.getString("PERIOD") + " " + sub.getInt("PERIOD_UNIT") + " " + sub.getInt("PERIOD_COUNT") + " " + sub.getString("TARGET_TYPE_STRING"));
        // Only the four named keys are copied, in the listed order, so the string comparison
        // ignores any other DISCOUNT fields.
        assertEquals("{\"PERIOD\":\"P1W\",\"PERIOD_UNIT\":3,\"DISCOUNT_TYPE\":0,\"PRICE_CYCLES\":1}",
                new JSONObject(sub.getJSONObject("DISCOUNT"), new String[]{"PERIOD", "PERIOD_UNIT", "DISCOUNT_TYPE", "PRICE_CYCLES"}).toString());
    }

    @Test
    public void purchaseIsCanceledUnpaidAndVerifiedThenConsumedWhenPaid() throws Exception {
        // pay is still false from setUp, so the first purchase ends canceled.
        assertEquals(IAPResponse.PURCHASE_CANCELD.getResponse(), code(reply(h -> NMGIAPUnity.nmg_iap_purchase("{\"itemId\":\"G100\"}", h))));
        BillingClient.pay = true;
        JSONObject p = reply(h -> NMGIAPUnity.nmg_iap_purchase("{\"itemId\":\"G100\"}", h)).getJSONObject("purchase");
        assertEquals("gem100", p.getString("productId"));
        assertTrue(p.getString("marketTID").startsWith("GPA."));
        assertEquals(SessionImpl.getInstance().getPlayerID(), p.getString("platformId"));
        String id = p.getString("transactionId");
        // A purchase stays among the remaining transactions until consumeItems is called for it.
        JSONArray open = reply(NMGIAPUnity::nmg_iap_getRemainTransactions).getJSONArray("purchases");
        assertEquals(id, open.getJSONObject(0).getString("transactionId"));
        String consume = "{\"transactionIds\":[\"" + id + "\"]}";
        assertEquals(0, code(reply(h -> NMGIAPUnity.nmg_iap_consumeItems(true, consume, h))));
        assertEquals(0, reply(NMGIAPUnity::nmg_iap_getRemainTransactions).getJSONArray("purchases").length());
        // Consuming the same ID again fails with detailCode 409.
        JSONObject again = reply(h -> NMGIAPUnity.nmg_iap_consumeItems(true, consume, h)).getJSONObject("result");
        assertEquals(409, again.getInt("detailCode"));
        // A request with no transaction IDs fails with PARAMETER_INVALIDATE.
        assertEquals(IAPResponse.PARAMETER_INVALIDATE.getResponse(), code(reply(h -> NMGIAPUnity.nmg_iap_consumeItems(false, "{}", h))));
    }

    @Test
    public void subscriptionIsKnownToMarketAndServer() throws Exception {
        assertEquals(IAPResponse.PURCHASE_CANCELD.getResponse(), code(reply(h -> NMGIAPUnity.nmg_iap_subscribe("VIP1", "ci", "3", h))));
        // G100 is a one-time item, and subscribing to it fails with SERVER_ERROR.
        assertEquals(IAPResponse.SERVER_ERROR.getResponse(), code(reply(h -> NMGIAPUnity.nmg_iap_subscribe("G100", "ci", "3", h))));
        BillingClient.pay = true;
        assertEquals("vip", reply(h -> NMGIAPUnity.nmg_iap_subscribe("VIP1", "ci", "3", h)).getJSONObject("purchase").getString("productId"));
        JSONObject market = reply(NMGIAPUnity::nmg_iap_getMarketSubscriptions).getJSONArray("marketSubscriptionInfo").getJSONObject(0);
        assertEquals("vip 0 ACTIVE", market.getString("marketProductCode") + " " + market.getInt("marketSubscriptionStatus") + " " + market.getString("marketSubscriptionStatusString"));
        JSONObject subs = new JSONObject(reply(NMGIAPUnity::nmg_iap_getUserSubscriptions).getString("subscriptionInfo"));
        JSONObject s = subs.getJSONArray("subscriptions").getJSONObject(0);
        assertEquals("vip vip 0", s.getString("productGroupId") + " " + s.getString("productCode") + " " + s.getInt("status"));
        // More than 27 days: 27 * 86,400,000 ms = 2,332,800,000 ms, which a P1M period passes.
        assertTrue(s.getLong("endTime") > s.getLong("startTime") + 27L * 86_400_000);
        // The first call returns the one pending subscription and the second returns none.
        assertEquals(1, reply(h -> NMGIAPUnity.nmg_iap_consumeRemainSubscriptions("sig", h)).getJSONArray("purchases").length());
        assertEquals(0, reply(h -> NMGIAPUnity.nmg_iap_consumeRemainSubscriptions("sig", h)).getJSONArray("purchases").length());
    }

    @Test
    public void antiFraud() throws Exception {
        // Anti-fraud with a signed-in session answers code 0.
        assertEquals(0, code(reply(NMGIAPUnity::nmg_iap_antiFraud)));
    }

    @Test
    public void marketMessagesManagementAndCountry() throws Exception {
        JSONObject m = reply(NMGIAPUnity::nmg_iap_showInAppMessage);
        assertEquals(0, code(m));
        assertEquals(0, code(reply(h -> NMGIAPUnity.nmg_iap_openSubscriptionManagement("vip", h))));
        // Management opens the store's subscription page for the sku and this app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip&package=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        BillingClient.setCountry("US");
        // The first read starts a lookup; poll until the getter returns US.
        NMGIAPUnity.nmg_iap_getStoreCountry();
        until(() -> "US".equals(NMGIAPUnity.nmg_iap_getStoreCountry()));
        int h = ++handler;
        NMGIAPUnity.nmg_iap_setStoreCountyChangeListener(h);
        BillingClient.setCountry("KR");
        // The getter still returns the earlier US, while the listener's reply carries KR.
        assertEquals("US", NMGIAPUnity.nmg_iap_getStoreCountry());
        assertEquals("{\"handlerNum\":" + h + ",\"storeCountry\":\"KR\"}", Settle.reply(h).toString());
    }

    @Test
    public void payViewRunsTheWebStore() throws Exception {
        List<String> results = new ArrayList<>();
        PayEnvironment env = new PayEnvironment(SessionImpl.getInstance().getUrl(IAP.URL_KEY) + "/pay", true);
        // With a null third argument, startSelfPay fails at once with PARAMETER_INVALIDATE.
        PayView.startSelfPay(activity, env, new TransactionData("google", "pi2017", null, "real"), '0',
                (r, code, s) -> results.add(code + ""));
        assertEquals(List.of(IAPResponse.PARAMETER_INVALIDATE.getResponse() + ""), results);

        ConfigurationImpl.getInstance().set("market", IAP.STORE_TYPE_SELF_PAY);
        int h = ++handler;
        NMGIAPUnity.nmg_iap_purchase("{\"itemId\":\"G500\"}", h);
        // Returns the URL the pay page opened with, carrying game code, player ID and the
        // orientaion parameter.
        String url = PayPage.open();
        assertTrue(url, url.contains("/iap/pay?") && url.contains("gameCd=pi2017") && url.contains("userAccount=" + SessionImpl.getInstance().getPlayerID()) && url.contains("orientaion=P"));
        // With pay false the page gets status SDK.PF for f1; after pay is set true it gets SDK.PS
        // for f2.
        assertEquals("responsePay(\"SDK.PF\",\"f1\")", PayPage.requestPay("G500", "f1"));
        BillingClient.pay = true;
        assertEquals("responsePay(\"SDK.PS\",\"f2\")", PayPage.requestPay("G500", "f2"));
        // Closing the page lets the purchase call's handler receive code 0.
        assertTrue(PayPage.closeView());
        assertEquals(0, code(Settle.reply(h)));
    }
}
