/*
 * Volley image request that keeps the caller's header map and serves it from getHeaders.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * An image request at full size that sends the SDK's headers.
 */
public class ZalvovanImageRequest extends ImageRequest {
	private final Map<String, String> headers;

	public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
		// A max width and height of 0 tell Volley not to scale the bitmap down, so it decodes at
		// its own size.
		super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}
}
