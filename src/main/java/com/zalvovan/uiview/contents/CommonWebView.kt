/*
 * Contents that show a caller-given page URL as is; an empty URL fails with the empty-URL result
 * before loading. Its Global, named commonwebview with code 0, makes show() wait for session
 * creation.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewResult

/** Any web page by its URL: WebView.contents(url). */
class CommonWebView(private val pageUrl: String) : Contents() {
    override val global: Global
        get() = CommonWebViewGlobal

    override fun onLoadUrl(context: Context): URLResult =
        if (pageUrl.isEmpty()) toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL)) else URLResult(pageUrl, null)
}

object CommonWebViewGlobal : Contents.Global() {
    override val contentsCode = 0
    override val contentsName = "commonwebview"
    override val waitForGMC2Loaded: Boolean
        get() = true
}
