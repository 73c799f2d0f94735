package net.zalvovan.m.billing.raven.pay;

import java.io.Serializable;

/** Where the web store page is and whether the player may leave it with Back. */
public class PayEnvironment implements Serializable {
    /**
     * IAP passes the billing server URL plus "/pay".
     */
    private final String frontUrl;
    private final boolean closable;

    public PayEnvironment(String frontUrl, boolean closable) {
        this.frontUrl = frontUrl;
        this.closable = closable;
    }

    public String getFrontUrl() { return frontUrl; }
    public boolean isClosable() { return closable; }
}
