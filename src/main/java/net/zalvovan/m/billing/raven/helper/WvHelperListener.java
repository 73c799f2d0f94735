/*
 * Callbacks that a WvHelper's page client raises for page start, page finish and main-frame load
 * errors, each with a status and the page URL.
 */
package net.zalvovan.m.billing.raven.helper;

/** Page events of a WvHelper. */
public interface WvHelperListener {
    void onInitialize(WvHelperResponse response, String url);
    void onPaymentError(WvHelperResponse response, String url);
    void onPaymentFinish(WvHelperResponse response, String url);
    void onPaymentComplete(WvHelperResponse response, String url);

    /**
     * WvHelper sends 0 with "started" or "finished", or the WebView's error code and description.
     */
    class WvHelperResponse {
        private final int response;
        private final String message;

        public WvHelperResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() { return response; }
        public String getMessage() { return message; }
    }
}
