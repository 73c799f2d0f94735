/*
 * Joins the server record of an open transaction with the market's purchase, when there is one,
 * and exposes both as one read-only value for listeners. Server fields come from ServerRemainData,
 * market fields from the billing library's Purchase, and session identity is read once when the
 * object is built.
 */
package net.zalvovan.m.billing.raven;

import com.zalvovan.Configuration;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.refer.ServerRemainData;

/**
 * A purchase known to the billing server (verified, not yet consumed), joined with the market's purchase when the
 * market still holds it.
 */
public class Purchase {
    private final ServerRemainData server;
    /**
     * Null when the market no longer holds the purchase; the market getters then return null or 0,
     * and the receipt falls back to the server's token.
     */
    private final com.android.billingclient.api.Purchase market;
    private final String storeType, applicationId, marketGroupId, ipaddr, platformId, nmDeviceKey, adid;

    public Purchase(ServerRemainData server, com.android.billingclient.api.Purchase market, String storeType,
                    String applicationId, String marketGroupId, String adid) {
        this.server = server;
        this.market = market;
        this.storeType = storeType;
        this.applicationId = applicationId;
        this.marketGroupId = marketGroupId;
        this.adid = adid;
        // Client IP, player id and device key are copied at construction, so later session changes
        // do not show in this object.
        SessionImpl s = SessionImpl.getInstance();
        ipaddr = s.getClientIP();
        platformId = s.getPlayerID();
        nmDeviceKey = s.getDeviceKey();
    }

    public long getTransactionId() { return server.transactionId; }
    public String getStoreType() { return storeType; }
    public String getApplicationId() { return applicationId; }
    public String getProductId() { return server.productId; }
    public String getTransactionIdOnMarket() { return server.marketTID; }
    public String getCurrencyCodeOnMarket() { return server.currencyCodeOnMarket; }
    public String getAmountMicrosOnMarket() { return server.amountMicrosOnMarket; }
    public String getIpaddr() { return ipaddr; }
    public String getPurchaseData() { return market == null ? null : market.getOriginalJson(); }
    public String getSignature() { return market == null ? null : market.getSignature(); }
    /**
     * Prefers the market's own token, so a purchase that only the server knows still yields the
     * token the server stored.
     */
    public String getReceipt() { return market == null ? server.purchaseToken : market.getPurchaseToken(); }
    public String getAdid() { return adid; }
    public String getSdkVersion() { return Configuration.getSDKVersion(); }
    public String getPlatformId() { return platformId; }
    public String getNMDeviceKey() { return nmDeviceKey; }
    public int getPurchaseState() { return market == null ? 0 : market.getPurchaseState(); }
    /**
     * Returns the same JSON as getPurchaseData.
     */
    public String getOriginalJsonOnMarket() { return market == null ? null : market.getOriginalJson(); }
    /** The app set id needs Play services' AppSet API, which this app does not carry. */
    public String getAppSetId() { return null; }
    public String getMarketGroupId() { return marketGroupId; }
    public String getStoreCountry() { return server.storeCountry; }
}
