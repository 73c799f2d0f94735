/*
 * Wraps a single HTTP call sent through a Volley queue. A constructor stores the URL, method and
 * encoding with default timeout and retry values. Unless the URL matches a session log URL, it
 * also fills the shared headers map with device, locale, region, extension and cookie headers.
 * Setters and addHeader can then adjust that state before an execute overload chooses a content
 * type and body, builds a retry policy and queues the request. Callbacks measure latency from
 * startTime, write start and end log entries, and report a Result to the listener: 0 on success,
 * 65538 for a bad URL or method, 65539 or 65540 on errors. The one exception is a response
 * consumed as a latency probe.
 */
package com.zalvovan.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask {

	private static final String TAG = HttpAsyncTask.class.getCanonicalName();

	public static final String METHOD_DEFAULT = "POST";
	public static final String ENCODING_DEFAULT = "utf-8";
	public static final float MAX_MULT_DEFAULT = 2.0f;
	public static final int MAX_RETRIES_DEFAULT = 1;
	public static final int TIMEOUT_DEFAULT = 5; // second
	public static final boolean SHOULD_CACHE_DEFAULT = false;
	public static final String GET = "GET";
	public static final String PUT = "PUT";
	public static final String POST = "POST";
	public static final String DELETE = "DELETE";
	public static final float IMAGE_MAX_MULT_DEFAULT = 2.0f;
	public static final int IMAGE_MAX_RETRIES_DEFAULT = 2;
	public static final boolean IMAGE_SHOULD_CACHE_DEFAULT = true;
	public static final float LOG_MAX_MULT_DEFAULT = 2.0f;
	public static final int LOG_MAX_RETRIES_DEFAULT = 2;
	public static final boolean LOG_SHOULD_CACHE_DEFAULT = false;
	
	protected String url = null;
	protected String method = null;
	protected String contentType = null;
	protected String encoding = null;
	/**
	 * Seconds, converted to milliseconds only when a retry policy is built, so the default of 5
	 * becomes 5000 ms.
	 */
	protected int timeOutSec = 0;
	protected int retryCount = 0;
	/**
	 * startTime holds a System.nanoTime stamp set just before queueing, and latency holds the
	 * elapsed milliseconds computed when a response arrives.
	 */
	protected long startTime = 0;
	protected long latency = 0;
	protected float retryMultiplier = MAX_MULT_DEFAULT;
	/**
	 * Shared by setCommonHeader, addHeader and every request this instance sends. Because this is
	 * a HashMap, a repeated key keeps the last value put.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();
	
	public interface HttpAsyncTaskListener {
		void onReceive(Result result, String response);
	}
	
	public interface HttpAsyncTaskBitmapListener {
		void onReceive(Result result, Bitmap response);
	}

	public HttpAsyncTask(String url) {
		initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
	}
	
	public HttpAsyncTask(String url, String method, Map<String, String> cookies) {
		initialize(url, method, ENCODING_DEFAULT, cookies);
	}
	
	public HttpAsyncTask(String url, String method) {
		initialize(url, method, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(String url, String method, String encoding) {
		initialize(url, method, encoding, null);
	}
	
	/**
	 * url must be assigned before isGameLogUrl runs, because that check reads it. For log URLs no
	 * common headers or cookies are added, so the cookies argument is dropped.
	 */
	protected void initialize(String url, String method, String encoding, Map<String, String> cookies) {

		this.url = url;
		this.method = method;
		this.encoding = encoding;
		timeOutSec = TIMEOUT_DEFAULT;
		retryCount = MAX_RETRIES_DEFAULT;
		retryMultiplier = MAX_MULT_DEFAULT;

		if(!isGameLogUrl()) {
			setCommonHeader(cookies);
		}
	}
	
	/**
	 * Every header goes through addHeader, which silently drops a value containing a control or
	 * non-ASCII character. Device-info and NetworkExtensionCache entries are added after the fixed
	 * headers, so a key with the same name overwrites the earlier value. A null country code
	 * produces an empty GeoLocation header and no countryCode header.
	 */
	private void setCommonHeader(Map<String, String> cookies) {
		
		SessionImpl session = SessionImpl.getInstance();
		Context context = ActivityManager.getInstance().getApplicationContext();
		Activity activity = ActivityManager.getInstance().getActivity();
		String countryCode = session.getCountryCode();
		
		if(countryCode != null) {
			addHeader("countryCode", countryCode);
			addHeader("GeoLocation", countryCode);	
		} else {
			addHeader("GeoLocation", new String());
		}
		addHeader("DeviceModel", Utils.getDeviceModelName());
		addHeader("TimeZone", Utils.getTimeZoneOnLog());
		addHeader("NetworkStatus", Utils.getNetwork(context));
		addHeader("ScreenSize", Utils.getScreenSize(activity));
		String locale = Locale.getDefault().toString();
		addHeader("locale", locale);
		addHeader("platform", "android");
		addHeader("version", Configuration.getSDKVersion());
		addHeader("module", "sdk");
		
		// Region 대응
		String region = session.getRegion();
		
		// ZalvovanSDeviceInfo 대응
		Map<String, String> zalvovanSDeviceInfo = session.getZalvovanSDeviceInfo();
		if (zalvovanSDeviceInfo != null) {
			// A null device-info value is sent as an empty header.
			for (String key : zalvovanSDeviceInfo.keySet()) {
				String value  = zalvovanSDeviceInfo.get(key);
				if (value == null) {
					value  = new String();
				}
				addHeader(key, value);
			}
		}
		
		// NetworkExtension 대응
		addHeader("NMLanguage", locale);
		
		if(region != null) {
			addHeader("NMRegion", region);
		} else {
			addHeader("NMRegion", new String());
		}

		Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
		// Unlike the device-info loop, empty or null extension values are skipped here instead of
		// being sent empty.
		if( keySet != null ){
		    for (String key : keySet) {
		    	String value = NetworkExtensionCache.getInstance().get(key);
		    	if (!TextUtils.isEmpty(value)) {
		    		addHeader(key, value);
		    	}
		    }
		}
		
		// Cookie
		List<String> listCookies = new ArrayList<String>();
		// NS_Lang and NS_Region come first, then the caller's cookies. For example, locale en_US,
		// a null region and cookies {sid=x} give the header "NS_Lang=en_US; NS_Region=; sid=x; ".
		listCookies.add("NS_Lang=" + locale);
		if(region != null) {
			listCookies.add("NS_Region=" + region);
		} else {
			listCookies.add("NS_Region=");
		}
		setCookies(cookies, listCookies);
		addCookie(listCookies);
	}

	/**
	 * The image request takes no method or body, so method is only validated here. Retries use the
	 * image constants: timeout 5 s becomes 5000 ms, with 2 retries and a multiplier of 2. The
	 * retryCount and retryMultiplier setters therefore have no effect on this path.
	 */
	public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {

		// 빈 url kill
		if (TextUtils.isEmpty(url)) {
			if (listener != null) {
				listener.onReceive(new Result(65538, "url is null or empty"), null);
			}
			return;
		}

		// method가 GET, POST, PUT, DELETE가 아닌 경우 kill
		if (convertRequestMethod(method) < 0) {
			if (listener != null) {
				String msg = "wrong method :  " + method;
				Log.e(TAG, msg);
				listener.onReceive(new Result(65538, msg), null);
			}
			return;
		}

		ZalvovanImageRequest request = new ZalvovanImageRequest(url, headers, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				setLatency();
				httpEndSuccess("bitmap");
				if (listener != null) {
					Result result = new Result(0, "Success");
					listener.onReceive(result, response);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					
					StringBuilder errorLogBuilder = new StringBuilder();
					int statusCode = 0;
					
					// The error text is the error's class name, then its message if one exists,
					// then any response body decoded with the platform default charset.
					errorLogBuilder.append(error.getClass().getSimpleName());
					if (!TextUtils.isEmpty(error.getMessage())) {
						errorLogBuilder.append(" [Error Message] ").append(error.getMessage());
					}
					
					if (error.networkResponse != null) {
						statusCode = error.networkResponse.statusCode;
						if (error.networkResponse.data != null && error.networkResponse.data.length > 0) {
							errorLogBuilder.append(" [Response Data] ").append(new String(error.networkResponse.data));
						}
					}
					
					httpEndFail(errorLogBuilder.toString());
					if (listener != null) {
						Result result = null;
						// TimeoutError maps to 65540 and every other error to 65539. statusCode
						// stays 0 when no network response exists.
						if (error instanceof TimeoutError) {
							result = new Result(65540, errorLogBuilder.toString(), statusCode);
						} else {
							result = new Result(65539, errorLogBuilder.toString(), statusCode);
						}
						listener.onReceive(result, null);
					}
				} else {
					httpEndFail(null);
					if (listener != null) {
						Result result = new Result(65539, "Unknown Error");
						listener.onReceive(result, null);
					}
				}
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(timeOutSec * 1000, IMAGE_MAX_RETRIES_DEFAULT,
				IMAGE_MAX_MULT_DEFAULT));
		request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT);

		// The start time is taken after the start log entry and just before queueing, so latency
		// covers queue wait plus network time.
		httpStart(null);
		setStartTime();
		ZalvovanRequestQueue.getInstance().add(request);
	}

	public void execute(HttpAsyncTaskListener listener) {
		// Sends a form-encoded request with no parameters.
		execute((Map<String, String>) null, listener);
	}
	
	/**
	 * Matching is case-sensitive, so "get" returns -1. The empty check comes first because a
	 * switch on a null String would throw.
	 */
	private int convertRequestMethod(String method) {
		
		if (TextUtils.isEmpty(method)) {
			return -1;
		}
		
		int methodInt = -1;
		switch (method) {
		case GET:
			methodInt = Request.Method.GET;
			break;
		case PUT:
			methodInt = Request.Method.PUT;
			break;
		case POST:
			methodInt = Request.Method.POST;
			break;
		case DELETE:
			methodInt = Request.Method.DELETE;
			break;
		default:
			methodInt = -1;
			break;
		}
		
		return methodInt;
		
	}

	public void execute(byte[] data, HttpAsyncTaskListener listener) {
		// Null data falls back to the parameter-map path with no parameters. Non-null data is
		// queued at NORMAL priority, unlike the other overloads, which use IMMEDIATE.
		if (data == null) {
			execute((Map<String, String>) null, listener);
			return;
		}
		// A content type set earlier through addHeader("Content-Type") wins. The value chosen here
		// stays on the instance for later calls.
		if (TextUtils.isEmpty(contentType)) {
			contentType = "application/octet-stream";
		}
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
		execute(Request.Priority.NORMAL, SHOULD_CACHE_DEFAULT, retryPolicy, data, listener);
	}

	public void execute(JSONObject param, HttpAsyncTaskListener listener) {
		if (param == null) {
			execute((Map<String, String>)null, listener);
			return;
		}
		if (TextUtils.isEmpty(contentType)) {
			contentType = "application/json";
		}
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
		// The JSON text is converted with the platform default charset, not with the encoding
		// field.
		execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, param.toString().getBytes(), listener);
	}
	

	public void execute(Map<String, String> param, HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(contentType)) {
			contentType = "application/x-www-form-urlencoded";
		}
		
		// For GET the parameters go into the URL and the body is null. Other methods send the
		// parameters as the body, which is zero bytes when there are none. makeGetUrl changes url
		// itself, so a second GET on the same instance appends the parameters again.
		String requestParams = encodeParameters(param);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
		
		if (method != null && method.equals(GET)) {
			makeGetUrl(requestParams);
			execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, null, listener);
		} else {
			execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, requestParams.getBytes(), listener);
		}
	}

	/**
	 * All execute overloads end here, and so does the listener-only overload through the map path.
	 */
	public void execute(Request.Priority priority, boolean shouldCache, RetryPolicy retryPolicy, final byte[] body,
			final HttpAsyncTaskListener listener) {

		// 빈 url kill
		if (TextUtils.isEmpty(url)) {
			if (listener != null) {
				listener.onReceive(new Result(65538, "url is null or empty"), null);
			}
			return;
		}

		// method가 GET, POST, PUT, DELETE가 아닌 경우 kill
		int methodInt = convertRequestMethod(method); 
		if (methodInt < 0) {
			if (listener != null) {
				String msg = "wrong method :  " + method;
				Log.e(TAG, msg);
				listener.onReceive(new Result(65538, msg), null);
			}
			return;
		}

		ZalvovanRequest request = new ZalvovanRequest(methodInt, url, priority, headers, new Response.Listener<ResponseData>() {
			@Override
			public void onResponse(ResponseData response) {
				setLatency();
				// A response from the configured latency URL is handed to sendGlobalLatencyLog.
				// When that method returns true, neither the end log entry nor the listener is
				// called.
				if (sendGlobalLatencyLog(response.getResponse())) {
					Log.v(TAG, "isSendGlobalLatencyLog true. return");
					return;
				}
				httpEndSuccess(response.getResponse());
				if (listener != null) {
					Result result = new Result(0, "Success");
					listener.onReceive(result, response.getResponse());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					
					StringBuilder errorLogBuilder = new StringBuilder();
					int statusCode = 0;
					
					errorLogBuilder.append(error.getClass().getSimpleName());
					if (!TextUtils.isEmpty(error.getMessage())) {
						errorLogBuilder.append(" [Error Message] ").append(error.getMessage());
					}
					
					if (error.networkResponse != null) {
						statusCode = error.networkResponse.statusCode;
						if (error.networkResponse.data != null && error.networkResponse.data.length > 0) {
							errorLogBuilder.append(" [Response Data] ").append(new String(error.networkResponse.data));
						}
					}
					
					httpEndFail(errorLogBuilder.toString());
					if (listener != null) {
						Result result = null;
						if (error instanceof TimeoutError) {
							result = new Result(65540, errorLogBuilder.toString(), statusCode);
						} else {
							result = new Result(65539, errorLogBuilder.toString(), statusCode);
						}
						listener.onReceive(result, null);
					}
				} else {
					httpEndFail(null);
					if (listener != null) {
						Result result = new Result(65539, "Unknown Error");
						listener.onReceive(result, null);
					}
				}
			}
		});

		// Cache, retry, content type and body must all be set before the request is added to the
		// queue.
		request.setShouldCache(shouldCache);
		request.setRetryPolicy(retryPolicy);
		request.setBodyContentType(contentType, encoding);
		request.setBody(body);

		// The body is logged as text decoded with the platform default charset.
		httpStart(body);
		setStartTime();
		ZalvovanRequestQueue.getInstance().add(request);
	}
	
	private void setStartTime() {
		startTime = System.nanoTime();
	}
	
	private void setLatency() {
		long endTime = System.nanoTime();
		// Integer division turns nanoseconds into whole milliseconds, so 1,234,567,890 ns becomes
		// 1234 ms.
		latency = (endTime - startTime) / 1000000L;
		Log.v(TAG, url + " : " + latency + "ms");
	}
	
	private void httpStart(byte[] body) {
		if(!isGameLogUrl()) {
			String postData = null;
			if(body != null) {
				postData = new String(body);
			}
			// hashCode ties a start entry to its matching success or failure entry for the same
			// task. Traffic to log URLs is left out of these entries.
			Log.HttpStart(hashCode(), method, url, headers, postData);
		}
	}
	
	private void httpEndSuccess(String response) {
		if(!isGameLogUrl()) {
			Log.HttpEndSuccess(hashCode(), method, url, response);
		}
	}
	
	private void httpEndFail(String errorMessage) {
		if(!isGameLogUrl()) {
			Log.HttpEndFail(hashCode(), method, url, errorMessage);
		}
	}
	
	/**
	 * Empty keys are skipped. NS_Lang and NS_Region, matched in any case, are skipped because
	 * setCommonHeader has already added them. A null value becomes "key=".
	 */
	private void setCookies(Map<String, String> cookies, List<String> listCookies) {
		if ( cookies != null) {
			for (String key : cookies.keySet()) {
				if (TextUtils.isEmpty(key)) {
					Log.w(TAG, "key is null or empty");
					continue;
				}
				
				if (key.equalsIgnoreCase("NS_Lang")) {
					Log.v(TAG, "already contains : NS_Lang");
					continue;
				}
				
				if (key.equalsIgnoreCase("NS_Region")) {
					Log.v(TAG, "already contains : NS_Region");
					continue;
				}
				
				String value = cookies.get(key);
				if (value == null) {
					value = new String();
				}
				
				listCookies.add(key + "=" + value);
			}
		}
	}

	private void addCookie(List<String> listCookies) {
		
		if (listCookies == null) {
			return;
		}
		
		StringBuilder cookies = new StringBuilder();
		for (String cookie : listCookies) {
			// Every cookie, including the last one, is followed by "; ". If any part contains a
			// rejected character, addHeader drops the whole Cookie header.
			cookies.append(cookie.concat("; "));
		}
		
		addHeader("Cookie", cookies.toString());
		
	}
	
	public void addHeader(String key, String value) {

		// An empty key or a null value is ignored. A value with any character at or below 0x1F, or
		// at or above 0x7F, is dropped without a log entry, so "Café" is never sent.
		if (TextUtils.isEmpty(key) || value == null) {
			Log.v(TAG, "Header key or value is null.");
			return;
		}
		
		int length = value.length();
		for (int index = 0; index < length; index++) {
			char c = value.charAt(index);
			if((c <= 0x1F) || (c >= 0x7F)) {
				return;
			}
		}
		
		// Content-Type은 헤더 대신 Request의 body content type으로 설정
		if(key.equalsIgnoreCase("Content-Type")) {
			// Content-Type is routed into contentType, which the execute overloads pass to the
			// request as the body content type.
			contentType = value;
		} else {
			headers.put(key, value);
		}
	}

	private String encodeParameters(Map<String, String> params) {
		
		// Keys and values are URL-encoded with the encoding field. Empty keys are skipped and null
		// values become empty strings, so {a="b c"} gives "a=b+c". deleteCharAt removes the
		// trailing '&'. An unsupported encoding yields "".
		if(params == null || params.size() <= 0) {
			return "";
		}

		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				if(TextUtils.isEmpty(key)) {
					continue;
				}
				String value = entry.getValue();
				if(value == null) {
					value = "";
				}
				encodedParams.append(URLEncoder.encode(key, encoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(value, encoding));
				encodedParams.append('&');
			}
			encodedParams.deleteCharAt(encodedParams.length() - 1);
			return encodedParams.toString();
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		
		return "";
	}
	
	private void makeGetUrl(String params) {

		if(TextUtils.isEmpty(url)) {
			return;
		}
		if(TextUtils.isEmpty(params)) {
			return ;
		}

		if (url.contains("?")) {
			String lastChar = url.substring(url.length() - 1);
			if (!lastChar.equals("&")) {
				url += "&";
			}
			url += params;
		} else {
			url += "?";
			url += params;
		}
	}

	protected String getDomain() {
		
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		
		int startIndex = url.indexOf("://");
		if (-1 == startIndex) {
			return null;
		}
		
		startIndex = startIndex + 3;
		String tmpUrl = url.substring(startIndex); // remove protocol.
		startIndex = tmpUrl.indexOf("/");
		if (-1 == startIndex) {
			startIndex = tmpUrl.indexOf("?");
			if (-1 == startIndex) {
				return tmpUrl;
			}
		}
		return tmpUrl.substring(0, startIndex);
	}
	
	/**
	 * This is a substring match against the session's logUrl and secureLogUrl. A null session
	 * entry never matches.
	 */
	protected boolean isGameLogUrl() {
		
		if(TextUtils.isEmpty(url)) {
			return false;
		}
		
		SessionImpl session = SessionImpl.getInstance();
		String gameLogUrl = session.getUrl("logUrl");
		String secureGameLogUrl = session.getUrl("secureLogUrl");
		
		if (gameLogUrl != null && url.contains(gameLogUrl)) {
			return true;
		}
		
		if (secureGameLogUrl != null && url.contains(secureGameLogUrl)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike setTimeoutSecond, this also sets retries to zero. Every timeout and retry setter must
	 * be called before execute, because the retry policy is built there.
	 */
	@Deprecated
	public void setTimeOutSec(int timeOutSec) {
		this.timeOutSec = timeOutSec;
		this.retryCount = 0;
	}

	public void setTimeoutSecond(int timeoutSecond) {
		this.timeOutSec = timeoutSecond;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setRetryMultiplier(float retryMultiplier) {
		this.retryMultiplier = retryMultiplier;
	}
	
	/**
	 * A return of true means the response was consumed. Data is sent only when the session's
	 * latencyUrl contains this URL's domain and an application context exists. serverIp defaults
	 * to "0" when it is absent. When the response is not JSON, the method returns true without
	 * sending anything. A missing client IP or carrier is sent as "0" or "NONE".
	 */
	private boolean sendGlobalLatencyLog(String response) {
		SessionImpl session = SessionImpl.getInstance();
		String latencyUrl = session.getUrl("latencyUrl");
		
		if(TextUtils.isEmpty(latencyUrl)) {
			Log.v(TAG, "latencyUrl is null or empty");
			return false;
		}
		if(!latencyUrl.contains(getDomain())) {
			Log.v(TAG, "Url is not latencyUrl.");
			return false;
		}
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.v(TAG, "Activity is null. don't send");
			return false;
		}
		
		// parsing serverIp
		String serverIp = "0";
		try {
			JSONObject responseJson = new JSONObject(response);
			serverIp = responseJson.optString("serverIp", "0");
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serverIp", serverIp);
		String clientIP = session.getClientIP();
		if (!TextUtils.isEmpty(clientIP)) {
			param.put("clientIp", clientIP);
		} else {
			param.put("clientIp", "0");
		}
		param.put("decimalTimestamp", System.currentTimeMillis());
		param.put("latency", latency);
		param.put("networkKind", Utils.getNetwork(context));
		String carrier = Utils.getNetworkOperator(context);
		if (!TextUtils.isEmpty(carrier)) {
			param.put("carrier", carrier);
		} else {
			param.put("carrier", "NONE");
		}
		
		ZalvovanLog.sendLatency(3, param);
		
		return true;
	}
	
}
