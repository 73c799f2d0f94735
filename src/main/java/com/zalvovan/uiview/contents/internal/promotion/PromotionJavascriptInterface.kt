package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView

/** The "native" bridge of a promotion page: close moves to the next promotion first. */
internal class PromotionJavascriptInterface(webView: NMWebView, @Suppress("UNUSED_PARAMETER") viewManager: PromotionViewManager,
    private val promotionController: PromotionController) : NMJavascriptInterface(webView, promotionController) {

    override fun close() {
        // The controller closes only when onClickClose reports the click as not handled.
        handler.post { if (!promotionController.onClickClose()) promotionController.close() }
    }
}
