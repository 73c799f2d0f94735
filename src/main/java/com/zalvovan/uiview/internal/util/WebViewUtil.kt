/*
 * Helpers for a WebView screen: turning a callback-style call into a blocking one, building a
 * context whose locale matches the JVM default, opening a text share chooser, and reading
 * dimensions, the gateway URL and normalized URLs. Each method stands alone and shares no state.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.LocaleList
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object WebViewUtil {
	private val TAG = WebViewUtil::class.java.name
	
	// Blocks until the continuation delivers a value or the timeout elapses.
	@JvmOverloads
	fun <T> toSync(awaitSeconds: Long = 15, asyncMethod: (Continuation<T>) -> Unit): T? {
		// Holds the delivered value; ArrayDeque rejects null elements, so peek returns null only
		// when nothing arrived.
		val deque = ArrayDeque<T>()
		val latch = CountDownLatch(1)
		asyncMethod(Continuation(deque, latch))
		return try {
			// The await result is ignored, so a timeout simply yields peek() on an empty deque,
			// which is null.
			latch.await(awaitSeconds, TimeUnit.SECONDS)
			return deque.peek()
		} catch (e: InterruptedException) {
			null
		}
	}
	
	/**
	 * Returns the base context untouched when either the default locale or the resource
	 * configuration is missing.
	 */
	fun getLocaleContext(activity: Activity): Context {
		val defaultLocale = Locale.getDefault()
		if (defaultLocale == null) {
			Log.w(TAG, "Locale.getDefault() is null")
			return activity.baseContext
		}
		
		val configuration = activity.applicationContext.resources?.configuration
		if (configuration == null) {
			Log.w(TAG, "android.contents.res.Configuration is null")
			return activity.baseContext
		}
		
		// Empty locale list gives "", which never equals a real locale string and so forces the
		// update below.
		val configLocale: String = configuration.locales.let {
			if (it.size() > 0) it[0] else null
		}?.toString().orEmpty()
		
		Log.d(TAG, "Locale.getDefault(): $defaultLocale, Configuration.locale: $configLocale")
		
		// Example: default "ko_KR" against configured "en_US" rewrites the configuration to ko_KR
		// before the context is built.
		if (defaultLocale.toString() != configLocale) {
			Log.d(TAG, "Set Default Locale.")
			configuration.setLocales(LocaleList(defaultLocale))
			@Suppress("DEPRECATION")
			activity.baseContext.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
		}
		
		return activity.baseContext.createConfigurationContext(configuration)
	}
	
	fun share(context: Context, text: String) {
		val shareIntent: Intent
		try {
			shareIntent = Intent(Intent.ACTION_SEND).apply {
				putExtra(Intent.EXTRA_TEXT, text)
				type = "text/plain"
				if (context !is Activity) {
					// Android requires a new task when an activity is started from a non-Activity
					// context.
					flags = Intent.FLAG_ACTIVITY_NEW_TASK
				}
			}
			
			context.startActivity(Intent.createChooser(shareIntent, null))
		} catch (e: ActivityNotFoundException) {
			e.printStackTrace()
		}
	}
	
	fun getDimensionPx(context: Context, dimenRes: Int): Int {
		return try {
			// Missing resources or an unknown id both give 0.
			context.resources?.getDimensionPixelSize(dimenRes) ?: 0
		} catch (e: Resources.NotFoundException) {
			e.printStackTrace()
			0
		}
	}
	
	fun getGatewayUrl(): String {
		// Empty or null session value falls back to the platform gateway URL.
		return SessionImpl.getInstance().getUrl("gatewayUrl_webview").takeUnless { it.isNullOrEmpty() }
			?: PlatformDetails.getGatewayUrl()
	}
	
	fun normalizeUrl(url: String): String {
		return try {
			URI(url).normalize().toString()
		} catch (e: URISyntaxException) {
			e.printStackTrace()
			url
		}
	}
}
