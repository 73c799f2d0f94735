/*
 * Configures a WebView for the kit's pages and holds the state that its chrome and client
 * callbacks need. onShowCustomView records the full-screen view and its callback, and
 * onHideCustomView undoes that. filePathCallback holds a file chooser's callback until
 * onActivityResult answers it from relayed extras. onDestroy leaves full screen, answers any
 * pending chooser with null, detaches the view and destroys it, so it must be the last call.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.internal.util.WebViewBroadcast

/** The kit's WebView: JavaScript and DOM storage on, full-screen video state, file-chooser results and scroll facts. */
open class NMWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    companion object {
        const val REQUEST_FILE_CHOOSER = 6510
    }

    interface OnScrollChangeListener {
        fun onScrollChange(view: NMWebView, x: Int, y: Int, oldX: Int, oldY: Int)
    }

    var isError = false
    var isFullScreen = false
        private set
    private var fullScreenView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // 100 keeps pages at their own text size whatever the system font scale is.
        settings.textZoom = 100
    }

    val verticalScrollOffset: Int
        get() = computeVerticalScrollOffset()

    /**
     * True when the content is taller than the visible part, e.g. a range of 2000 px over an
     * extent of 1200 px.
     */
    val isScrollable: Boolean
        get() = computeVerticalScrollRange() > computeVerticalScrollExtent()

    fun setOnScrollChangeListenerCompat(listener: OnScrollChangeListener?) {
        // Wraps the listener so it receives this NMWebView; null removes any listener.
        setOnScrollChangeListener(listener?.let { l -> View.OnScrollChangeListener { _, x, y, oldX, oldY -> l.onScrollChange(this, x, y, oldX, oldY) } })
    }

    internal fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        fullScreenView = view
        customViewCallback = callback
        isFullScreen = true
    }

    fun onHideCustomView() {
        (fullScreenView?.parent as? ViewGroup)?.removeView(fullScreenView)
        customViewCallback?.onCustomViewHidden()
        fullScreenView = null
        customViewCallback = null
        isFullScreen = false
    }

    fun onDestroy() {
        if (isFullScreen) onHideCustomView()
        // A chooser still waiting is answered with null, as cancelled, so the page is not left
        // waiting.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        (parent as? ViewGroup)?.removeView(this)
        stopLoading()
        destroy()
    }

    /** The relayed activity result (WebViewBroadcast extras) of the file chooser that onShowFileChooser started. */
    fun onActivityResult(extras: Bundle) {
        if (extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE) != REQUEST_FILE_CHOOSER) return
        val callback = filePathCallback ?: return
        // Cleared before answering, so a second relayed result finds no callback and is ignored.
        filePathCallback = null
        if (extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE) != Activity.RESULT_OK) {
            callback.onReceiveValue(null)
            return
        }
        val uris = ArrayList<Uri>()
        // A single pick comes as the data URI and several come as clip items, each added unless
        // already present, e.g. data a plus clip [a, b] gives [a, b].
        extras.getString(WebViewBroadcast.EXTRA_DATA)?.takeIf { it.isNotEmpty() }?.let { uris.add(Uri.parse(it)) }
        @Suppress("DEPRECATION")
        (extras.getParcelable<ClipData>(WebViewBroadcast.EXTRA_CLIP_DATA))?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { if (it !in uris) uris.add(it) }
        }
        callback.onReceiveValue(uris.toTypedArray())
    }
}
