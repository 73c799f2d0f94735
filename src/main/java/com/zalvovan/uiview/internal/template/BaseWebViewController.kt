/*
 * Only declares members. NMWebChromeClient forwards the page's title, progress and full-screen
 * view through it, and starts the file chooser from its activity.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

/** What the web view clients, the JavaScript bridge and the contents see of a web view's controller. */
interface BaseWebViewController {
    val activity: Activity
    val contents: Contents
    val callbackKitName: String?
    val contentsName: String
    val trackingId: String?
    val userData: HashMap<String, String>?

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)
    fun onReceivedTitle(view: WebView?, title: String?)
    fun addFullScreenView(fullScreenView: View, callback: WebChromeClient.CustomViewCallback)
    fun onProgressChanged(view: WebView?, newProgress: Int)
    /**
     * Callers that omit the result close with RESULT_OK; an explicit null is also accepted.
     */
    fun close(onClosedResult: WebViewResult? = WebViewResult.RESULT_OK)
    fun doNotShowToday()
}
