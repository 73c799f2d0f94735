/*
 * Holds one market-reported subscription: its product code and a status whose statusCode is 0, 1
 * or 2.
 */
package net.zalvovan.m.billing.raven.refer;

/** A subscription as the market (Play) reports it for this account. */
public class MarketSubscriptionInfoItem {
    public enum Status {
        ACTIVE(0), CANCELED(1), PENDING(2);
        public final int statusCode;
        Status(int statusCode) { this.statusCode = statusCode; }
    }

    public String productCode;
    public Status status;
    public String statusString;

    MarketSubscriptionInfoItem(String productCode, Status status) {
        this.productCode = productCode;
        this.status = status;
        // The name is copied once here, so a later change to status leaves statusString unchanged.
        this.statusString = status.name();
    }
}
