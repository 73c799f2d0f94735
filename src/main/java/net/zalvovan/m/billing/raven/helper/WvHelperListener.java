package net.zalvovan.m.billing.raven.helper;

/** Page events of a WvHelper. */
public interface WvHelperListener {
    void onInitialize(WvHelperResponse r, String s);
    void onPaymentError(WvHelperResponse r, String s);
    void onPaymentFinish(WvHelperResponse r, String s);
    void onPaymentComplete(WvHelperResponse r, String s);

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
