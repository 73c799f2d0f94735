/*
 * Gets the server's subscription info from IAP.getUserSubscriptions; it is null on failure.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SubscriptionInfo;

public interface OnGetUserSubscriptionsListener {
    void OnGetUserSubscriptions(IAPResult iapResult, SubscriptionInfo subscriptionInfo);
}
