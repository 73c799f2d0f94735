/*
 * Supplies BaseViewManager with the views of the nm_webview layout and fills in its init steps:
 * dimmed or full-screen frame, close and error handling, title bar, progress, the not-show-today
 * row and the controller bar. Clicks end either in the controller (close, doNotShowToday) or
 * directly on the web view. Subclasses change behaviour through onClickClose and onClickErrorView,
 * and they receive layout changes through dispatchChangeLayout.
 */
package com.zalvovan.uiview.internal.manager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.ChangeLayoutData
import com.zalvovan.uiview.internal.util.ViewUtil.setMargins
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

/** The kit's standard screen (layout nm_webview): title bar, close button, web view, error view, controller bar. */
internal open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) : BaseViewManager(controller, config) {
    /**
     * Parsed once, on first use. A colour string that Color.parseColor rejects falls back to the
     * fixed ARGB value. Both the dimmed box's stroke and the title underline use it.
     */
    private val strokeColor: Int by lazy {
        try { Color.parseColor(config.strokeColor) } catch (e: IllegalArgumentException) { 0xFFFFCC00.toInt() }
    }

    override fun inflate(): View = inflate(R.layout.nm_webview)

    /**
     * Each getter calls findViewById on every read, so a view absent from the layout comes back
     * null, and every use guards for that.
     */
    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_webview_safe_area)
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_webview_main_frame)
    override val dimmedLayout: ViewGroup? get() = findViewById(R.id.nm_webview_dimmed_area)
    override val closeButton: Button? get() = findViewById(R.id.nm_webview_close)
    override val titleBar: ViewGroup? get() = findViewById(R.id.nm_webview_titlebar)
    override val titleText: TextView? get() = findViewById(R.id.nm_webview_title)
    override val titleUnderline: View? get() = findViewById(R.id.nm_webview_title_underline)
    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_webview_progressbar)
    override val webView: WebView? get() = findViewById(R.id.nm_webview_webview)
    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_webview_error_layout)
    override val errorImage: ImageView? get() = findViewById(R.id.nm_webview_error_image)
    override val errorText: TextView? get() = findViewById(R.id.nm_webview_error_text)
    override val floatingBackButton: Button? get() = findViewById(R.id.nm_webview_floating_back)
    override val notShowToday: ViewGroup? get() = findViewById(R.id.nm_webview_not_show_today)
    override val notShowTodayCheckBox: CheckBox? get() = findViewById(R.id.nm_webview_checkbox)
    override val notShowTodayText: TextView? get() = findViewById(R.id.nm_webview_not_show_today_text)
    override val controllerBar: ViewGroup? get() = findViewById(R.id.nm_webview_controller)
    override val controllerBarBack: View? get() = findViewById(R.id.nm_webview_back)
    override val controllerBarForward: View? get() = findViewById(R.id.nm_webview_forward)
    override val controllerBarRefresh: View? get() = findViewById(R.id.nm_webview_refresh)
    override val controllerBarStop: View? get() = findViewById(R.id.nm_webview_stop)
    override val controllerBarBrowser: View? get() = findViewById(R.id.nm_webview_browser)
    override val controllerBarShare: View? get() = findViewById(R.id.nm_webview_share)
    /**
     * This layout has no custom views, so initCustomViews gets null and does nothing.
     */
    override val customViews: Map<String, View>? get() = null

    /** Dimmed: a stroked box over a dark backdrop; otherwise full screen. */
    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        if (config.useDim) {
            // The backdrop is translucent black, with alpha 0xB3 out of 0xFF.
            mainFrame?.setBackgroundColor(0xB3000000.toInt())
            // 24 dp is converted to pixels for the activity's density. The equal margin on all
            // sides lets the backdrop show around the white box.
            val margin = Utils.dpToPixel(24f, activity)
            dimmedLayout.setMargins(margin, margin, margin, margin)
            dimmedLayout?.background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The 3 dp stroke uses the parsed config colour or its fallback.
                setStroke(Utils.dpToPixel(3f, activity), strokeColor)
            }
        } else {
            mainFrame?.setBackgroundColor(Color.BLACK)
        }
    }

    override fun initClose(closeButton: Button?) {
        // If a subclass returns true from onClickClose, the view stays open; otherwise it closes
        // with RESULT_OK.
        closeButton?.setOnClickListener { if (!onClickClose()) controller.close(WebViewResult.RESULT_OK) }
    }

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        // The underline follows the title bar's visibility.
        titleUnderline?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        titleUnderline?.setBackgroundColor(strokeColor)
    }

    override fun initProgressBar(progressBar: ProgressBar?) {
        // The range 0 to 100 matches what WebChromeClient reports as progress; the bar starts
        // hidden.
        progressBar?.max = 100
        setProgressBarVisible(false)
    }

    override fun initWebView(webView: WebView?) {
        // Without a web view no clients are set, so no page events reach the controller.
        webView ?: return
        webView.webViewClient = controller.webViewClient
        webView.webChromeClient = controller.webChromeClient
    }

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        errorText?.text = localeContext.getString(R.string.nm_webview_network_error)
        errorLayout?.setOnClickListener {
            // The subclass hook runs only when both the image and the text exist. If it returns
            // true, the error view stays and nothing reloads.
            if (errorImage != null && errorText != null && onClickErrorView(errorLayout, errorImage, errorText)) return@setOnClickListener
            setErrorViewVisible(false)
            webView?.reload()
        }
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        // Goes back only when history allows; with nothing behind, a tap does nothing.
        floatingBackButton?.setOnClickListener { webView?.takeIf { it.canGoBack() }?.goBack() }
        adjustFloatingBackMargin()
        syncFloatingBack()
    }

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?) {
        notShowTodayLayout?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        notShowTodayText?.text = localeContext.getString(R.string.nm_webview_not_show_today)
        // A tap on the box or on its label goes to the controller's doNotShowToday; the checkbox's
        // checked state is never read.
        notShowTodayCheckBox?.setOnClickListener { controller.doNotShowToday() }
        notShowTodayText?.setOnClickListener { controller.doNotShowToday() }
    }

    override fun initControllerBar(
        controllerBarLayout: ViewGroup?, controllerBarBack: View?, controllerBarForward: View?, controllerBarRefresh: View?,
        controllerBarStop: View?, controllerBarBrowser: View?, controllerBarShare: View?,
    ) {
        controllerBarLayout?.visibility = if (config.useControllerBar) View.VISIBLE else View.GONE
        controllerBarBack?.setOnClickListener { webView?.goBack() }
        controllerBarForward?.setOnClickListener { webView?.goForward() }
        controllerBarRefresh?.setOnClickListener { webView?.reload() }
        controllerBarStop?.setOnClickListener { webView?.stopLoading() }
        // Opens the current URL in another app through an ACTION_VIEW intent. Before any URL
        // exists, the tap does nothing.
        controllerBarBrowser?.setOnClickListener { webView?.url?.let { WebViewDeepLinkUtil.startDeepLink(activity, Uri.parse(it)) } }
        controllerBarShare?.setOnClickListener { webView?.url?.let { WebViewUtil.share(activity, it) } }
        // Back and forward are synced to the history, and refresh is shown instead of stop at
        // start.
        syncControllerBarBackForward()
        toggleRefreshStop(showRefresh = true)
    }

    override fun initCustomViews(customViews: Map<String, View>?) {}

    /** A dimmed box keeps clear of the cutout; a full-screen page gets the cutout through setCutout instead. */
    override fun onApplyCutout(cutout: DisplayCutout) {
        // Only the left and right insets apply; top and bottom padding are set to 0 even if the
        // cutout is there.
        if (config.useDim) safeArea?.setPadding(cutout.safeInsetLeft, 0, cutout.safeInsetRight, 0)
    }

    /** True when the click was handled; false closes the web view. */
    protected open fun onClickClose(): Boolean = false

    /** True when the click was handled; false reloads the page. */
    protected open fun onClickErrorView(errorLayout: ViewGroup, errorImage: ImageView, errorText: TextView): Boolean = false

    /** Keeps the floating back button 6 dp above the "not show today" row when that row is shown. */
    protected fun adjustFloatingBackMargin() {
        // With the row hidden the bottom margin goes back to 0, so calling this again after the
        // flag changes leaves the right margin.
        floatingBackButton.setMargins(bottom = if (useNotShowToday) Utils.dpToPixel(6f, activity) else 0)
    }

    /**
     * Java callers see this function as getLocaleContextCompat.
     */
    @JvmName("getLocaleContextCompat")
    protected fun getLocaleContext(): Context = localeContext

    /**
     * Lets code outside the class, such as RequestChangeLayoutCallback, reach onChangeLayout.
     */
    internal fun dispatchChangeLayout(data: ChangeLayoutData) = onChangeLayout(data)
}
