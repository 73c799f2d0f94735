/* Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the project calls. */
package com.android.billingclient.api;

public final class InAppMessageResult {
    public interface InAppMessageResponseCode { int NO_ACTION_NEEDED = 0, SUBSCRIPTION_STATUS_UPDATED = 1; }
    private final int code;
    private final String token;
    InAppMessageResult(int code, String token) { this.code = code; this.token = token; }
    public int getResponseCode() { return code; }
    public String getPurchaseToken() { return token; }
}
