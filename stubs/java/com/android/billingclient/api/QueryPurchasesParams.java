/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String type;
    QueryPurchasesParams(String type) { this.type = type; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private String type;
        public Builder setProductType(String t) { type = t; return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(type); }
    }
}
