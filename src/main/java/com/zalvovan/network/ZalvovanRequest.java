/*
 * Volley request whose headers, priority and body come from the constructor and setters. Its
 * parsed result is a ResponseData holding the decoded text and headers, which is handed to the
 * listener. The setters must be called before the request is queued, since Volley reads them when
 * it sends.
 */
package com.zalvovan.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * A Volley request with the SDK's headers, body and priority; its result is a ResponseData.
 */
public class ZalvovanRequest<T> extends Request<T> {
	private final Priority priority;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;
	private String contentType;
	private String encoding;
	private byte[] body;

	public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers,
						   Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.priority = priority;
		this.headers = headers;
		this.listener = listener;
	}

	public void setBodyContentType(String contentType, String encoding) {
		this.contentType = contentType;
		this.encoding = encoding;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	public Priority getPriority() {
		return priority != null ? priority : Priority.NORMAL;
	}

	@Override
	public byte[] getBody() {
		// Null until setBody is called, which Volley treats as no body.
		return body;
	}

	@Override
	public String getBodyContentType() {
		if (contentType == null) {
			return super.getBodyContentType();
		}
		// With contentType "application/json" and encoding "UTF-8" this returns "application/json;
		// charset=UTF-8"; when no type was set, Volley's default is kept.
		return encoding != null ? contentType + "; charset=" + encoding : contentType;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		// The charset comes from the Content-Type header, UTF-8 when it names none; whatever T is,
		// the object delivered is a ResponseData.
		String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
		String text = new String(response.data, Charset.forName(charset));
		return Response.success((T) new ResponseData(text, response.headers), HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
