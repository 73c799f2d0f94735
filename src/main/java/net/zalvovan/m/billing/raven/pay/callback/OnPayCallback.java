/*
 * Gets a web store flow's result: the IAP result, its response code and the result text.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
    void onPay(IAPResult iapResult, int iapResponse, String result);
}
