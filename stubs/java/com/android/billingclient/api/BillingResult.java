/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;
    BillingResult(int code, String message) { this.code = code; this.message = message; }
    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }
}
