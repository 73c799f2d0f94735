/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult result, List<ProductDetails> list); }
