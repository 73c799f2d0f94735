/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> details;
    final String profileId;
    BillingFlowParams(List<ProductDetailsParams> d, String p) { details = d; profileId = p; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<ProductDetailsParams> details;
        private String profileId;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { details = l; return this; }
        public Builder setObfuscatedProfileId(String s) { profileId = s; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(details, profileId); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        ProductDetailsParams(ProductDetails d) { details = d; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private ProductDetails details;
            public Builder setProductDetails(ProductDetails d) { details = d; return this; }
            /**
             * The token is ignored here, so the stub's single subscription offer is always the one
             * bought; in the library the offer token chooses which subscription offer is bought.
             */
            public Builder setOfferToken(String t) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
