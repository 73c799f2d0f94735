/*
 * Gets the market's own subscriptions, with their status, from IAP.getMarketSubscriptions; the
 * list is null on failure.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.MarketSubscriptionInfoItem;

public interface OnGetMarketSubscriptionsListener {
    void OnGetMarketSubscriptions(IAPResult iapResult, List<MarketSubscriptionInfoItem> list);
}
