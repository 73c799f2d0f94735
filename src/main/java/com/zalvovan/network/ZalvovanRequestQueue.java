/*
 * Lazily builds a single Volley queue from the application context held by ActivityManager and
 * adds requests to it, optionally tagging each one first.
 */
package com.zalvovan.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.zalvovan.core.ActivityManager;

/**
 * The SDK's one Volley queue; a tag lets a group of requests be cancelled together.
 */
public class ZalvovanRequestQueue {
	private static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
	private RequestQueue requestQueue;

	public static ZalvovanRequestQueue getInstance() {
		return instance;
	}

	/**
	 * Synchronized so two threads adding at once cannot create two queues.
	 */
	private synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(ActivityManager.getInstance().getApplicationContext());
		}
		return requestQueue;
	}

	public void add(Request<?> request) {
		add(request, null);
	}

	public void add(Request<?> request, String tag) {
		// A null tag leaves the request's own tag unchanged.
		if (tag != null) {
			request.setTag(tag);
		}
		getRequestQueue().add(request);
	}

}
