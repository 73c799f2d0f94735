/*
 * Immutable outcome handed to the SDK's listeners. The four public constructors all funnel into
 * the private one, filling domain with DEFAULT_DOMAIN and detailCode or httpStatusCode with 0 when
 * they are not given. For example 196610 is (3 << 16) | 2.
 */
package com.zalvovan;

/**
 * Outcome of an SDK call. Code 0 is success; other codes are (category << 16) | n.
 */
public class Result {
    public static final String DEFAULT_DOMAIN = "ZALVOVAN_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(DEFAULT_DOMAIN, code, 0, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(DEFAULT_DOMAIN, code, detailCode, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this(DEFAULT_DOMAIN, code, 0, message, httpStatusCode);
    }

    public Result(String domain, int code, String message) {
        this(domain, code, 0, message, 0);
    }

    private Result(String domain, int code, int detailCode, String message, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public String getDomain() { return domain; }
    public int getCode() { return code; }
    public int getDetailCode() { return detailCode; }
    public String getMessage() { return message; }
    public int getHttpStatusCode() { return httpStatusCode; }
    /**
     * Success depends on code alone, so a Result with code 0 is a success whatever its message or
     * detail code.
     */
    public boolean isSuccess() { return code == 0; }

    @Override
    public String toString() {
        // An httpStatusCode of 0 means none was given, so it is left out of the text.
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode + ", message=" + message
                + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
