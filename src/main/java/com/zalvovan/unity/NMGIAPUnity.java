/*
 * Bridges a Unity caller to the in-app billing API in `IAP`, one static entry point per billing
 * operation. Each entry point logs its call and passes `IAP` a listener built in place. When the
 * listener fires, it turns the `IAPResult` into a `Result` and reshapes any SKUs, purchases or
 * subscriptions into plain maps and lists. It wraps these in an `NMGMessage` tagged with the
 * caller's `handlerNum` and hands that to `NMGUnityPlayer.sendMessage`. Most methods share no
 * state; `handlerNum` is captured by each listener, so every reply carries the number its call was
 * made with.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.MarketSubscriptionInfoItem;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SubscriptionInfo;

/**
 * Holds static entry points only; none of them keeps state between calls, so they can be called in
 * any order.
 */
public class NMGIAPUnity {

    /**
     * Uses the fully qualified class name as the log tag, unlike `NMGPGSUnity`, which uses the
     * simple name.
     */
    private static final String TAG = NMGIAPUnity.class.getCanonicalName();

    /**
     * Public constant string; nothing in this class reads it.
     */
    public static final String VERSION = "4.10.0.1.1";

    /**
     * Returns at once whatever `IAP.skuList` returns; the SKU data reaches Unity only through the
     * listener's message. If the listener is never called, no message is sent for this
     * `handlerNum`.
     */
    public static int nmg_iap_skuList(final int handlerNum) {
        Log.i(TAG, "nmg_iap_skuList");

        return IAP.skuList(new OnSkuListener() {
            @Override
            public void onSkuList(IAPResult iapResult, List<IAPSku> list) {
                // Copies response, detail code and message into the shared `Result` type, so the
                // `"result"` object in the message has the same shape for every operation.
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                // Stays null when the call failed or the list was null; `NMGMessage.put` drops
                // null values, so the message then has no `"skuList"` key at all rather than an
                // empty array.
                List<Map<String, Object>> iapSkuList = null;
                if (result.isSuccess() && null != list) {
                    iapSkuList = new ArrayList<>();
                    for (IAPSku iapSku : list) {
                        // Null entries are skipped. The per-item `try` means that if building one
                        // SKU's map throws, only that SKU is left out; the others are still added
                        // and the message is still sent. For example, 3 SKUs with the second
                        // throwing give a 2-element list.
                        if (null != iapSku) {
                            try {
                                Map<String, Object> iapSkuMap = new HashMap<>();
                                // Keys are upper snake case here, while the purchase maps below
                                // use camelCase, so the Unity side must read each message with its
                                // own key set.
                                iapSkuMap.put("PRODUCT_NO", iapSku.getItemId());
                                iapSkuMap.put("STORE_PRODUCT_NO", iapSku.getProductId());
                                iapSkuMap.put("AMOUNT", iapSku.getAmount());
                                iapSkuMap.put("AMOUNT_MICROS", iapSku.getAmountMicros());
                                iapSkuMap.put("CURRENCY_CD", iapSku.getCurrencyCd());
                                iapSkuMap.put("CURRENCY_SYMBOL", iapSku.getCurrencySymbol());
                                iapSkuMap.put("DISP_AMOUNT", iapSku.getDispAmount());
                                iapSkuMap.put("PRODUCT_NAME", iapSku.getDispName());
                                iapSkuMap.put("PRODUCT_NOTE", iapSku.getDispNote());
                                iapSkuMap.put("SOURCE", iapSku.getSource());
                                iapSkuMap.put("KIND_TYPE", iapSku.getKindType());
                                iapSkuMap.put("PRODUCT_GROUP_ID", iapSku.getItemGroupId());
                                iapSkuMap.put("MARKET_GROUP_ID", iapSku.getProductGroupId());

                                // The subscription details are added only when present, so
                                // non-subscription SKUs simply lack `"SUBSCRIPTION_INFO"`.
                                if (null != iapSku.getSkuSubscription()) {
                                    iapSkuMap.put("SUBSCRIPTION_INFO", iapSku.getSkuSubscription().toJsonObject());
                                }

                                iapSkuList.add(iapSkuMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Reached on success and on failure alike, so every callback produces exactly one
                // message for this `handlerNum`.
                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("skuList", iapSkuList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Fetches transactions that are still outstanding and reports them under `"purchases"`. Like
     * `nmg_iap_skuList`, it returns `IAP`'s own return value at once, and the list arrives later
     * in the message.
     */
    public static int nmg_iap_getRemainTransactions(final int handlerNum) {
        Log.i(TAG, "nmg_iap_getRemainTransactions");

        return IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> list) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                List<Map<String, Object>> transactionList = null;
                // Success is tested on `iapResult` directly. A failed call, or a null list, leaves
                // `transactionList` null, so no `"purchases"` key is sent.
                if (iapResult.isSuccess() && list != null) {
                    transactionList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Purchase transaction = list.get(i);
                        // A null transaction is skipped, and a transaction whose getters throw is
                        // dropped by the `catch`, leaving the rest of the list intact.
                        if(null != transaction) {
                            try {
                                Map<String, Object> transactionMap = new HashMap<>();
                                // The numeric transaction ID is sent as a decimal string, e.g.
                                // 1234567890123 becomes "1234567890123", so the receiver gets
                                // exact digits rather than a JSON number.
                                transactionMap.put("transactionId", Long.toString(transaction.getTransactionId()));
                                transactionMap.put("storeType", transaction.getStoreType());
                                transactionMap.put("applicationId", transaction.getApplicationId());
                                transactionMap.put("productId", transaction.getProductId());
                                transactionMap.put("marketTID", transaction.getTransactionIdOnMarket());
                                transactionMap.put("currencyCodeOnMarket", transaction.getCurrencyCodeOnMarket());
                                transactionMap.put("amountMicrosOnMarket", transaction.getAmountMicrosOnMarket());
                                transactionMap.put("ipaddr", transaction.getIpaddr());
                                transactionMap.put("purchaseData", transaction.getPurchaseData());
                                transactionMap.put("signature", transaction.getSignature());
                                transactionMap.put("receiptData", transaction.getReceipt());
                                transactionMap.put("adid", transaction.getAdid());
                                transactionMap.put("sdkVer", transaction.getSdkVersion());
                                transactionMap.put("platformId", transaction.getPlatformId());
                                transactionMap.put("nmDeviceKey", transaction.getNMDeviceKey());
                                // Always the string "true", not a boolean, and not taken from the
                                // transaction.
                                transactionMap.put("isPlayBilling", "true");
                                transactionMap.put("purchaseState", transaction.getPurchaseState());
                                transactionMap.put("originalJsonOnMarket", transaction.getOriginalJsonOnMarket());
                                transactionMap.put("appSetId", transaction.getAppSetId());
                                transactionMap.put("marketGroupId", transaction.getMarketGroupId());
                                transactionMap.put("storeCountry", transaction.getStoreCountry());
                                transactionList.add(transactionMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Sent whether or not the list was built, so the caller always gets one reply per
                // callback.
                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("purchases", transactionList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Hands `serverResponse` to `IAP` inside a `PurchaseData` and reports the single resulting
     * purchase under `"purchase"`. The map layout matches the one used for each element of
     * `"purchases"`, so both can be read with one parser.
     */
    public static int nmg_iap_purchase(String serverResponse, final int handlerNum) {
        // The whole `serverResponse` string is written to the log at info level.
        Log.i(TAG, "nmg_iap_purchase (serverResponse: " + serverResponse + ")");

        return IAP.purchase(new PurchaseData(serverResponse), new OnPurchaseListener() {
            @Override
            public void onPurchase(IAPResult iapResult, Purchase purchase) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // On failure, or when `purchase` is null, the message carries only `handlerNum`
                // and `"result"`.
                if (iapResult.isSuccess() && null != purchase) {
                    Map<String, Object> purchaseMap = new HashMap<>();
                    purchaseMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                    purchaseMap.put("storeType", purchase.getStoreType());
                    purchaseMap.put("applicationId", purchase.getApplicationId());
                    purchaseMap.put("productId", purchase.getProductId());
                    purchaseMap.put("marketTID", purchase.getTransactionIdOnMarket());
                    purchaseMap.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                    purchaseMap.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                    purchaseMap.put("ipaddr", purchase.getIpaddr());
                    purchaseMap.put("purchaseData", purchase.getPurchaseData());
                    purchaseMap.put("signature", purchase.getSignature());
                    purchaseMap.put("receiptData", purchase.getReceipt());
                    purchaseMap.put("adid", purchase.getAdid());
                    purchaseMap.put("sdkVer", purchase.getSdkVersion());
                    purchaseMap.put("platformId", purchase.getPlatformId());
                    purchaseMap.put("nmDeviceKey", purchase.getNMDeviceKey());
                    purchaseMap.put("isPlayBilling", "true");
                    purchaseMap.put("purchaseState", purchase.getPurchaseState());
                    purchaseMap.put("originalJsonOnMarket", purchase.getOriginalJsonOnMarket());
                    purchaseMap.put("appSetId", purchase.getAppSetId());
                    purchaseMap.put("marketGroupId", purchase.getMarketGroupId());
                    purchaseMap.put("storeCountry", purchase.getStoreCountry());
                    msg.put("purchase", purchaseMap);
                }
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Wraps `isPurchase` and `serverResponse` into `ConsumeData`. The reply holds only
     * `handlerNum` and `"result"`; no item data comes back.
     */
    public static int nmg_iap_consumeItems(boolean isPurchase, String serverResponse, final int handlerNum) {
        Log.i(TAG, "nmg_iap_consumeItems (isPurchase: " + isPurchase + ", serverResponse: " + serverResponse + ")");

        return IAP.consumeItems(new ConsumeData(isPurchase, serverResponse), new OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });

    }

    /**
     * Reports only the outcome of `IAP.antiFraud`, as `handlerNum` plus `"result"`.
     */
    public static int nmg_iap_antiFraud(final int handlerNum) {
        Log.i(TAG, "nmg_iap_antiFraud");

        return IAP.antiFraud(new OnFraudListener() {
            @Override
            public void onFraud(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });

    }

    /**
     * Unlike the earlier entry points, this returns nothing, so the caller learns the outcome only
     * from the message.
     */
    public static void nmg_iap_getUserSubscriptions(final int handlerNum) {
        Log.i(TAG, "nmg_iap_getUserSubscriptions");

        IAP.getUserSubscriptions(new OnGetUserSubscriptionsListener() {
            @Override
            public void OnGetUserSubscriptions(IAPResult iapResult, SubscriptionInfo subscriptionInfo) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // Sent as the `toString()` text of `SubscriptionInfo`, not as a nested JSON
                // object. A null value leaves the key out, and this does not depend on
                // `isSuccess`.
                msg.put("subscriptionInfo", null != subscriptionInfo ? subscriptionInfo.toString() : null);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Reports the market-side subscription state of each product as a list of three-key maps under
     * `"marketSubscriptionInfo"`.
     */
    public static void nmg_iap_getMarketSubscriptions(final int handlerNum) {
        Log.i(TAG, "nmg_iap_getMarketSubscriptions");

        IAP.getMarketSubscriptions(new OnGetMarketSubscriptionsListener() {
            @Override
            public void OnGetMarketSubscriptions(IAPResult iapResult, List<MarketSubscriptionInfoItem> list) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                List<Map<String, Object>> marketSubscriptionInfoList = null;

                if(iapResult.isSuccess() && null != list) {
                    marketSubscriptionInfoList = new ArrayList<>();
                    // No null check or `try` guards this loop. Each element and its `status` must
                    // be non-null here, or the exception leaves the callback before any message is
                    // sent.
                    for(MarketSubscriptionInfoItem subscriptionInfoItem : list) {
                        Map<String, Object> marketSubscriptionInfo = new HashMap<>();
                        marketSubscriptionInfo.put("marketProductCode", subscriptionInfoItem.productCode);
                        // Sends the numeric `statusCode` and, separately, the text form, so the
                        // receiver can use either.
                        marketSubscriptionInfo.put("marketSubscriptionStatus", subscriptionInfoItem.status.statusCode);
                        marketSubscriptionInfo.put("marketSubscriptionStatusString", subscriptionInfoItem.statusString);
                        marketSubscriptionInfoList.add(marketSubscriptionInfo);
                    }
                }

                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("marketSubscriptionInfo", marketSubscriptionInfoList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Builds the purchase data from `itemId`, `userCI` and `userLevel` through
     * `PurchaseData.getSubsPurchaseData`. It reports through the same `"purchase"` map layout as
     * `nmg_iap_purchase`, so success and failure replies look identical for both.
     */
    public static void nmg_iap_subscribe(String itemId, String userCI, String userLevel, final int handlerNum) {
        // Logs `userCI` and `userLevel` in plain text along with `itemId`.
        Log.i(TAG, "nmg_iap_subscribe (itemId: " + itemId + ", userCI: " + userCI + ", userLevel: " + userLevel + ")");

        IAP.subscribe(PurchaseData.getSubsPurchaseData(itemId, userCI, userLevel), new OnPurchaseListener() {
            @Override
            public void onPurchase(IAPResult iapResult, Purchase purchase) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                if (iapResult.isSuccess() && null != purchase) {
                    Map<String, Object> purchaseMap = new HashMap<>();
                    purchaseMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                    purchaseMap.put("storeType", purchase.getStoreType());
                    purchaseMap.put("applicationId", purchase.getApplicationId());
                    purchaseMap.put("productId", purchase.getProductId());
                    purchaseMap.put("marketTID", purchase.getTransactionIdOnMarket());
                    purchaseMap.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                    purchaseMap.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                    purchaseMap.put("ipaddr", purchase.getIpaddr());
                    purchaseMap.put("purchaseData", purchase.getPurchaseData());
                    purchaseMap.put("signature", purchase.getSignature());
                    purchaseMap.put("receiptData", purchase.getReceipt());
                    purchaseMap.put("adid", purchase.getAdid());
                    purchaseMap.put("sdkVer", purchase.getSdkVersion());
                    purchaseMap.put("platformId", purchase.getPlatformId());
                    purchaseMap.put("nmDeviceKey", purchase.getNMDeviceKey());
                    purchaseMap.put("isPlayBilling", "true");
                    purchaseMap.put("purchaseState", purchase.getPurchaseState());
                    purchaseMap.put("originalJsonOnMarket", purchase.getOriginalJsonOnMarket());
                    purchaseMap.put("appSetId", purchase.getAppSetId());
                    purchaseMap.put("marketGroupId", purchase.getMarketGroupId());
                    purchaseMap.put("storeCountry", purchase.getStoreCountry());
                    msg.put("purchase", purchaseMap);
                }
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Passes `inappDataSignature` to `IAP.consumeRemainSubscriptions` and receives a transaction
     * list through an `OnGetRemainTransactionsListener`. The reply is built exactly as in
     * `nmg_iap_getRemainTransactions`, under the same `"purchases"` key, so the receiver must use
     * `handlerNum` to tell the two replies apart.
     */
    public static void nmg_iap_consumeRemainSubscriptions(String inappDataSignature, final int handlerNum) {
        Log.i(TAG, "nmg_iap_consumeRemainSubscriptions");

        IAP.consumeRemainSubscriptions(inappDataSignature, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> list) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                List<Map<String, Object>> transactionList = null;
                if (iapResult.isSuccess() && null != list) {
                    transactionList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Purchase transaction = list.get(i);
                        if(null != transaction) {
                            try {
                                Map<String, Object> transactionMap = new HashMap<>();
                                transactionMap.put("transactionId", Long.toString(transaction.getTransactionId()));
                                transactionMap.put("storeType", transaction.getStoreType());
                                transactionMap.put("applicationId", transaction.getApplicationId());
                                transactionMap.put("productId", transaction.getProductId());
                                transactionMap.put("marketTID", transaction.getTransactionIdOnMarket());
                                transactionMap.put("currencyCodeOnMarket", transaction.getCurrencyCodeOnMarket());
                                transactionMap.put("amountMicrosOnMarket", transaction.getAmountMicrosOnMarket());
                                transactionMap.put("ipaddr", transaction.getIpaddr());
                                transactionMap.put("purchaseData", transaction.getPurchaseData());
                                transactionMap.put("signature", transaction.getSignature());
                                transactionMap.put("receiptData", transaction.getReceipt());
                                transactionMap.put("adid", transaction.getAdid());
                                transactionMap.put("sdkVer", transaction.getSdkVersion());
                                transactionMap.put("platformId", transaction.getPlatformId());
                                transactionMap.put("nmDeviceKey", transaction.getNMDeviceKey());
                                transactionMap.put("isPlayBilling", "true");
                                transactionMap.put("purchaseState", transaction.getPurchaseState());
                                transactionMap.put("originalJsonOnMarket", transaction.getOriginalJsonOnMarket());
                                transactionMap.put("appSetId", transaction.getAppSetId());
                                transactionMap.put("marketGroupId", transaction.getMarketGroupId());
                                transactionMap.put("storeCountry", transaction.getStoreCountry());
                                transactionList.add(transactionMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("purchases", transactionList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });

    }

    /**
     * Shows an in-app message through `IAP` and returns its response code and purchase token along
     * with the result.
     */
    public static void nmg_iap_showInAppMessage(final int handlerNum) {
        Log.i(TAG, "nmg_iap_showInAppMessage");

        IAP.showInAppMessage(new OnShowInAppMessageListener() {
            @Override
            public void onResult(IAPResult iapResult, int responseCode, String purchaseToken) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // `responseCode` is an `int`, so once boxed it is never null and this key is
                // always present. The token key is dropped when `purchaseToken` is null.
                msg.put("inAppMessageResponseCode", responseCode);
                msg.put("inAppMessagePurchaseToken", purchaseToken);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    /**
     * Unlike the other IAP entry points, this one is synchronous: `IAP.openSubscriptionManagement`
     * returns the `IAPResult` directly, and the message is sent before this method returns. It
     * also writes no log line.
     */
    public static void nmg_iap_openSubscriptionManagement(String sku, final int handlerNum) {

        IAPResult iapResult = IAP.openSubscriptionManagement(sku);
        Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
        NMGMessage msg = new NMGMessage(handlerNum, result);
        NMGUnityPlayer.sendMessage(msg);
    }

    /**
     * Returns the store country straight from `IAP`; no message is sent, and `handlerNum` plays no
     * part.
     */
    public static String nmg_iap_getStoreCountry() {
        Log.i(TAG, "nmg_iap_getStoreCountry");

        return IAP.getStoreCountry();
    }

    /**
     * Registers a listener that sends a message every time `IAP` reports a country change, for as
     * long as `IAP` keeps it, so one call can lead to many messages with the same `handlerNum`.
     */
    public static void nmg_iap_setStoreCountyChangeListener(final int handlerNum) {
        Log.i(TAG, "nmg_iap_setStoreCountyChangeListener");

        IAP.setStoreCountyChangeListener(new OnStoreCountryChangeListener() {
            @Override
            public void onChanged(String storeCountry) {
                // Uses the constructor without a `Result`, so these messages have no `"result"`
                // key. If `storeCountry` is null, the message holds only `handlerNum`.
                NMGMessage msg = new NMGMessage(handlerNum);
                msg.put("storeCountry",storeCountry);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }
}
