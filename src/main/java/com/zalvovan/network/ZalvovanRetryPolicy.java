package com.zalvovan.network;

import com.android.volley.DefaultRetryPolicy;

/**
 * The SDK's timeout and retry settings for a request.
 */
public class ZalvovanRetryPolicy extends DefaultRetryPolicy {
	/**
	 * Each retry adds backoffMultiplier times the current timeout; for example, 2500 ms with 1.0
	 * becomes 5000 ms.
	 */
	public ZalvovanRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
	}
}
