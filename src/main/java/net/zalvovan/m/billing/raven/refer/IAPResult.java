/*
 * Carries the outcome of a billing call as a numeric response, an extra detail code and a message.
 * The nested enum gives each known response its number and default text. A result built from an
 * enum entry takes that entry's number and, unless another is given, its text. Success depends
 * only on the response being 0.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * Outcome of an IAP call: an IAPResponse code (0 is success), a detail code (the market's or the server's own code)
 * and a message.
 */
public class IAPResult {

    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        RESPONSE_PENDING(0x50001, "Purchase pending"),
        PURCHASE_CANCELD(0x50002, "Purchase canceled"),
        BILL_VERIFY_ERROR(0x50003, "Purchase verification failed"),
        PARAMETER_INVALIDATE(0x50004, "Invalid parameter"),
        INITIALIZE_FAIL(0x50005, "Initialize failed"),
        EXCEPTION_OCCURE(0x50006, "Exception occurred"),
        NOT_SIGNED_IN(0x50007, "Not signed in"),
        NETWORK_ERROR(0x50008, "Network error"),
        SERVER_ERROR(0x50009, "Server error"),
        MARKET_ERROR(0x5000A, "Market error");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() { return response; }

        /**
         * Scans every constant for a matching number and never returns null: an unlisted code such
         * as 7 yields "Unknown response 7".
         */
        public static String getMessage(int response) {
            for (IAPResponse r : values()) if (r.response == response) return r.message;
            return "Unknown response " + response;
        }
    }

    private final int response;
    private final int detailCode;
    private final String message;

    public IAPResult(IAPResponse r) {
        // Uses detail code 0 and the entry's own text, so new IAPResult(NETWORK_ERROR) carries
        // that entry's number and "Network error".
        this(r, 0, r.message);
    }

    /**
     * Accepts any raw number without checking it against the enum, and always sets the detail code
     * to 0.
     */
    public IAPResult(int response, String message) {
        this.response = response;
        this.detailCode = 0;
        this.message = message;
    }

    public IAPResult(IAPResponse r, int detailCode, String message) {
        this.response = r.response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public int getResponse() { return response; }
    public int getDetailCode() { return detailCode; }
    public String getMessage() { return message; }
    /**
     * Only 0 counts, so both RESPONSE_OK and a raw 0 from the int constructor report success.
     */
    public boolean isSuccess() { return response == 0; }

    @Override
    public String toString() {
        return "IAPResult{" + response + ", " + detailCode + ", " + message + "}";
    }
}
