/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;
    QueryProductDetailsParams(List<Product> products) { this.products = products; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> l) { products = l; return this; }
        /**
         * Builds with no checks, whereas the library rejects an empty product list or one that
         * mixes product types.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id, type;
        Product(String id, String type) { this.id = id; this.type = type; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private String id, type;
            public Builder setProductId(String i) { id = i; return this; }
            public Builder setProductType(String t) { type = t; return this; }
            public Product build() { return new Product(id, type); }
        }
    }
}
