package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.util.DialogUtility

/** The SDK's deep links (nm<gameCode>://host/path) and the links a web view hands to other apps. */
object WebViewDeepLinkUtil {
    private val TAG = WebViewDeepLinkUtil::class.java.name

    /**
     * A getter, so every read uses the current game code.
     */
    @JvmStatic
    val SCHEME: String
        get() = "nm" + Configuration.getGameCode()

    /** Equal when both match, ignoring case and leading or trailing slashes ("/show" matches "show"). */
    @JvmStatic
    fun matches(value: String?, target: String): Boolean = value?.trim('/').equals(target.trim('/'), ignoreCase = true)

    @JvmStatic
    fun startDeepLink(context: Context, url: String?) {
        // A null or empty url does nothing.
        if (url.isNullOrEmpty()) return
        startDeepLink(context, Uri.parse(url))
    }

    @JvmStatic
    fun startDeepLink(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Starting an activity from a non-activity context needs NEW_TASK, or startActivity
        // throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the link only a warning is logged; the caller is not told.
            Log.w(TAG, "No activity for $uri")
        }
    }

    /** Runs the game of [gameCode] or opens its store page, then calls [onRun]. */
    @JvmStatic
    fun startRunDeepLink(activity: Activity, gameCode: String?, onRun: () -> Unit) {
        DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), gameCode, 0) { onRun() }
    }
}
