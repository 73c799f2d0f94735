/*
 * Bridge that the page's JavaScript calls with a JSON message naming a method, parameters and a
 * callback function. postMessage parses the text on the calling thread, then moves to the main
 * looper, lets a subclass claim the method through onPostMessage, else runs a built-in handler.
 * The result is attached to the same JSON object under "result" and sent back by evaluating the
 * named callback in the WebView. The main-thread handler is shared by every step that touches the
 * WebView or controller.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
internal open class NMJavascriptInterface(
	protected val webView: WebView,
	protected val controller: WebViewController
) {
	companion object {
		private val TAG = NMJavascriptInterface::class.java.name
		
		private const val KEY_METHOD = "method"
		private const val KEY_CALLBACK = "callback"
		private const val KEY_PARAM = "param"
		private const val KEY_RESULT = "result"
	}
	
	protected val handler = Handler(Looper.getMainLooper())
	
	@JavascriptInterface
	fun postMessage(json: String?) {
		// Empty or malformed text becomes null; the failure is reported only after moving to the
		// main thread.
		val jsonObj = try {
			if (json.isNullOrEmpty()) null else JSONObject(json)
		} catch (e: JSONException) {
			null
		}
		
		handler.post {
			log(json.toString())
			
			if (jsonObj == null) {
				logW("Json parsing failed")
				return@post
			}
			
			var methodResult: String? = null
			val method = jsonObj.optString(KEY_METHOD)
			// When a subclass returns true, its result is used and the built-in methods are
			// skipped.
			val (isHandled, result) = onPostMessage(method, jsonObj)
			
			if (isHandled) {
				methodResult = result
			} else when (method) {
				"getSDKValue" -> methodResult = getSDKValue(jsonObj)
				"getClientValue" -> methodResult = getClientValue(jsonObj)
				"close" -> close()
				"share" -> share(jsonObj)
				else -> {
					logW("Not defined method")
					// Unknown methods end here, so the page gets no callback at all.
					return@post
				}
			}
			
			// close and share leave the result null, so their callback receives the request
			// without a "result" key.
			callback(jsonObj, methodResult)
		}
	}
	
	protected open fun onPostMessage(method: String, jsonObj: JSONObject): Pair<Boolean, String?> {
		return false to null
	}
	
	private fun callback(jsonObj: JSONObject, returnValue: String?) {
		val callback = jsonObj.optString(KEY_CALLBACK)
		
		if (!callback.isNullOrEmpty()) {
			if (!returnValue.isNullOrEmpty()) {
				// A result that parses as a JSON object is nested as an object; anything else is
				// stored as a plain string.
				var returnObj: Any = returnValue
				try {
					returnObj = JSONObject(returnValue)
				} catch (e: JSONException) {
				}
				jsonObj.put(KEY_RESULT, returnObj)
			}
			
			handler.post {
				// Backslashes are doubled before quotes are escaped, so the backslashes added for
				// quotes are not doubled again; {"a":"x"} becomes {\"a\":\"x\"}.
				val fixedStringResult = jsonObj.toString().replace("\\", "\\\\").replace("\"", "\\\"")
				val jsCallback = "javascript:$callback(\"$fixedStringResult\")"
				Log.d(TAG, "JavascriptCallback : $jsCallback")
				webView.evaluateJavascript(jsCallback, null)
			}
		}
	}
	
	private fun getSDKValue(jsonObj: JSONObject): String? {
		// Sources are tried in order; orNull makes an empty value fall through to the next source.
		return getValue(jsonObj) { key: String ->
			getAuthData(key).orNull()
				?: PlatformDetails.get(key).orNull()
				?: GameDetails.get(webView.context, key).orNull()
				?: SessionImpl.getInstance().commonCookies[key].orNull()
		}
	}
	
	private fun getClientValue(jsonObj: JSONObject): String? {
		return getValue(jsonObj) { key: String ->
			controller.userData?.get(key).orNull()
		}
	}
	
	private fun getValue(jsonObj: JSONObject, getData: (key: String) -> String?): String? {
		val paramArray = mutableListOf<String>()
		
		jsonObj.opt(KEY_PARAM).let {
			when (it) {
				is JSONArray -> for (i in 0 until it.length()) {
					paramArray.add(it[i].toString())
				}
				is String -> paramArray.add(it)
				else -> logW("Invalid param. String or StringArray required").run {
					return null
				}
			}
		}
		
		// Without a callback key there is nowhere to deliver values, so no lookup happens.
		if (jsonObj.opt(KEY_CALLBACK) == null) {
			logW("callback is null")
			return null
		}
		
		val returnObj = JSONObject()
		for (key in paramArray) {
			// Keys with no value are left out; params ["a","b"] with only "a" found give
			// {"a":"..."}.
			getData(key)?.let { returnObj.put(key, it) }
		}
		return returnObj.toString()
	}
	
	// Calls AuthDataManager.INSTANCE.get(context, key) through reflection.
	private fun getAuthData(param: String): String? {
		return try {
			val getMethod = AuthDataManager::class.java.getDeclaredMethod("get", Context::class.java, String::class.java)
			getMethod.isAccessible = true
			// INSTANCE is read with a null receiver because it is a static field.
			getMethod.invoke(AuthDataManager::class.java.getDeclaredField("INSTANCE")[null], webView.context, param)
				?.toString()
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
	}
	
	private fun share(jsonObj: JSONObject) {
		val url = jsonObj.optString(KEY_PARAM)
		handler.post {
			WebViewUtil.share(webView.context, url)
		}
	}
	
	protected open fun close() {
		handler.post {
			controller.close()
		}
	}
	
	private fun logW(message: String) {
		log(message, "w")
	}
	
	@Suppress("SameParameterValue")
	protected fun log(message: String, level: String = "d") {
		handler.post {
			// Every message goes to the page console as well; JSONObject.quote makes it a quoted,
			// escaped JavaScript string. An unknown level logs only there.
			webView.loadUrl("javascript:console.log(${JSONObject.quote(message)})")
			when (level.toLowerCase(Locale.ENGLISH)) {
				"v" -> Log.v(TAG, message)
				"d" -> Log.d(TAG, message)
				"i" -> Log.i(TAG, message)
				"w" -> Log.w(TAG, message)
				"e" -> Log.e(TAG, message)
			}
		}
	}
	
	private fun String?.orNull(): String? {
		return if (isNullOrEmpty()) null else this
	}
}
