/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public final class ProductDetails {
    private final String id, type, name, description;
    final List<PricingPhase> phases = new ArrayList<>();

    ProductDetails(String id, String type, String name, String description) {
        this.id = id; this.type = type; this.name = name; this.description = description;
    }

    public String getProductId() { return id; }
    public String getProductType() { return type; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // The one-time price comes from the first phase that addPhase added, and a product with no
        // phases yet gives null.
        return type.equals(BillingClient.ProductType.INAPP) && !phases.isEmpty() ? new OneTimePurchaseOfferDetails(phases.get(0)) : null;
    }

    /** One base-plan offer for a subscription; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return type.equals(BillingClient.ProductType.SUBS) ? Collections.singletonList(new SubscriptionOfferDetails(phases)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase p;
        OneTimePurchaseOfferDetails(PricingPhase p) { this.p = p; }
        public String getFormattedPrice() { return p.getFormattedPrice(); }
        public long getPriceAmountMicros() { return p.getPriceAmountMicros(); }
        public String getPriceCurrencyCode() { return p.getPriceCurrencyCode(); }
    }

    public static final class SubscriptionOfferDetails {
        private final List<PricingPhase> phases;
        SubscriptionOfferDetails(List<PricingPhase> phases) { this.phases = phases; }
        /**
         * The token is built from the number of pricing phases, e.g. "offer-2" for two phases,
         * where the library returns an opaque string from Play.
         */
        public String getOfferToken() { return "offer-" + phases.size(); }
        public PricingPhases getPricingPhases() { return new PricingPhases(phases); }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String period, currency;
        private final long micros;
        private final int cycles;

        PricingPhase(String period, long micros, String currency, int cycles) {
            this.period = period; this.micros = micros; this.currency = currency; this.cycles = cycles;
        }

        public String getBillingPeriod() { return period; }
        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
        public int getBillingCycleCount() { return cycles; }

        public String getFormattedPrice() {
            if (micros == 0) return "Free";
            NumberFormat f = NumberFormat.getCurrencyInstance();
            f.setCurrency(Currency.getInstance(currency));
            return f.format(micros / 1e6);
        }
    }
}
