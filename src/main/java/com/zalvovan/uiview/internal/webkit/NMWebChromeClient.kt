/*
 * Forwards title and progress straight to the controller. Full-screen video is shown both on the
 * NMWebView and through the controller, and the page's file chooser is started from the
 * controller's activity. The NMWebView is found only when the controller is a WebViewController;
 * otherwise only the controller calls run.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.ActivityNotFoundException
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController

/** Hands title, progress, full-screen video and file choosing of the page to the controller. */
open class NMWebChromeClient(protected val controller: BaseWebViewController) : WebChromeClient() {
    private val webView: NMWebView?
        get() = (controller as? WebViewController)?.viewManager?.webView as? NMWebView

    override fun onReceivedTitle(view: WebView?, title: String?) = controller.onReceivedTitle(view, title)

    override fun onProgressChanged(view: WebView?, newProgress: Int) = controller.onProgressChanged(view, newProgress)

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null || callback == null) return
        webView?.onShowCustomView(view, callback)
        controller.addFullScreenView(view, callback)
    }

    override fun onHideCustomView() {
        webView?.onHideCustomView()
    }

    override fun onShowFileChooser(view: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        val nmWebView = view as? NMWebView ?: return false
        val intent = fileChooserParams?.createIntent() ?: return false
        // Any earlier pending callback is answered with null before the new one is stored, so a
        // previous request is not left waiting.
        nmWebView.filePathCallback?.onReceiveValue(null)
        nmWebView.filePathCallback = filePathCallback
        return try {
            controller.activity.startActivityForResult(intent, NMWebView.REQUEST_FILE_CHOOSER)
            true
        } catch (e: ActivityNotFoundException) {
            // With no app to pick files, the stored callback is cleared and false hands the
            // request back to WebView's default handling.
            nmWebView.filePathCallback = null
            false
        }
    }
}
