/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult result, List<Purchase> list); }
