/*
 * Gets in-app message outcomes; on failure the code is -1 and the token null.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnShowInAppMessageListener {
    void onResult(IAPResult iapResult, int responseCode, String purchaseToken);
}
