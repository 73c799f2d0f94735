package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController

/** Shows a promotion list one page after another: close, back and "not show today" move to the next page. */
internal class PromotionController(activity: Activity, dialog: Dialog, private val promotion: Promotion,
    listener: OnWebViewEventListener, config: WebViewConfig.Value) : WebViewController(activity, dialog, promotion, listener, config) {

    val promotionList: List<PromotionData>?
        get() = promotion.promotionList

    /**
     * currentPromotion is null once this index passes the end of the list or the list is null.
     */
    var promotionIndex = 0

    val currentPromotion: PromotionData?
        get() = promotionList?.getOrNull(promotionIndex)

    /** Links a page followed while it was not shown yet; they run once it is shown. */
    private val deepLinks = HashMap<WebView, MutableList<String>>()

    fun enqueueDeeplink(view: WebView?, url: String) {
        // Links that arrive without a view are dropped.
        view ?: return
        deepLinks.getOrPut(view) { mutableListOf() }.add(url)
    }

    /** PromotionViewManager loads each promotion's page itself. */
    override fun loadUrlOnCreate() {}

    /** True when the next promotion is shown; false lets the web view close. */
    fun onClickClose(): Boolean = next(1)

    fun onClickErrorView(): Boolean {
        viewManager.setErrorViewVisible(false)
        // Reloads the current promotion's own URL.
        currentPromotion?.url?.let { viewManager.webView?.loadUrl(it) }
        return true
    }

    override fun onBackPressedClose() {
        if (!onClickClose()) close()
    }

    override fun doNotShowToday() {
        currentPromotion?.let { PromotionPreference.with(activity).preference.saveNotShowToday(it.pid) }
        // Close type 2 marks "not show today"; onClickClose passes 1.
        if (!next(2)) close()
    }

    private fun next(closeType: Int): Boolean {
        // Logs the promotion and index being left, before the view changes.
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, closeType)
        // Anything but true, including a view manager of another type, means there is no next
        // page.
        if ((viewManager as? PromotionViewManager)?.nextWebView() != true) return false
        // Having no web view yet still counts as moving on.
        val view = viewManager.webView ?: return true
        // remove makes each queued link run only once, through onPageLoading, now that its page is
        // shown.
        deepLinks.remove(view)?.forEach { webViewClient.onPageLoading(view, it) }
        return true
    }
}
