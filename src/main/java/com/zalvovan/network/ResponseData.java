package com.zalvovan.network;

import java.util.Map;

/**
 * A response body decoded with its charset, with the response headers.
 */
public class ResponseData {
	/**
	 * This is the body text already decoded with the response charset. The headers map is kept as
	 * given.
	 */
	private final String response;
	private final Map<String, String> headers;

	public ResponseData(String response, Map<String, String> headers) {
		this.response = response;
		this.headers = headers;
	}

	public String getResponse() { return response; }
	public Map<String, String> getHeaders() { return headers; }
}
