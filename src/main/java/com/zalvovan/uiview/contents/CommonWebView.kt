package com.zalvovan.uiview.contents

import android.content.Context

/** Any web page by its URL: WebView.contents(url). */
class CommonWebView(private val pageUrl: String) : Contents() {
    override val global: Global
        get() = CommonWebViewGlobal

    override fun onLoadUrl(context: Context): URLResult =
        if (pageUrl.isEmpty()) toUrlResult(resultFactory.create(2)) else URLResult(pageUrl, null)
}

object CommonWebViewGlobal : Contents.Global() {
    override val contentsCode = 0
    override val contentsName = "commonwebview"
    override val waitForGMC2Loaded: Boolean
        get() = true
}
