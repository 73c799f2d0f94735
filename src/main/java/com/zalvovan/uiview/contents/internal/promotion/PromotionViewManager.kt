/*
 * Shows a sequence of promotions, one NMWebView per entry of the controller's promotionList,
 * stacked in a single frame where only the first starts visible. Which view is current is decided
 * by the controller's promotionIndex, which webView and nmWebView read on every access.
 * nextWebView destroys the current view, advances that index, reveals the next view and re-syncs
 * the shared chrome for it. initCustomViews must run first: it adds and loads every WebView up
 * front and places a scroll arrow that appears in landscape when the page can scroll and hides
 * once the user scrolls down. Close and error-view clicks are passed to the controller.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

internal class PromotionViewManager constructor(private val promotionController: PromotionController, config: WebViewConfig.Value)
    : ViewManager(promotionController, config) {

    companion object {
        private val TAG = PromotionViewManager::class.java.name
    }

    /**
     * Read from the controller on each access rather than copied, so index and list changes there
     * are seen immediately.
     */
    private val promotionList: List<PromotionData>?
        get() = promotionController.promotionList

    private val currentPromotion: PromotionData?
        get() = promotionController.currentPromotion

    // 연속 프로모션 : WebView 인스턴스 멤버변수

    // 프로모션 개수만큼 생성한다.
    private val webViewList: ArrayList<NMWebView> by lazy {
        // Sized once from promotionList on first access; a null list gives an empty list, and
        // later changes to promotionList do not resize it.
        val list = arrayListOf<NMWebView>()
        (0 until (promotionList?.size ?: 0)).forEach { _ ->
            list.add(NMWebView(controller.activity))
        }
        list
    }

    private val scrollArrow: ImageView by lazy {
        ImageView(activity)
    }

    private val nmWebView: NMWebView?
        get() {
            val webView = webView
            return if (webView is NMWebView) {
                webView
            } else {
                null
            }
        }

    override val webView: WebView?
        get() {
            // Bounds check: with three promotions, index 3 yields null, which nextWebView treats
            // as the end of the sequence.
            return if (promotionController.promotionIndex < webViewList.count()) {
                webViewList[promotionController.promotionIndex]
            } else {
                null
            }
        }

    override val useNotShowToday: Boolean
        get() = currentPromotion?.useNotShowToday ?: false

    override fun initCustomViews(customViews: Map<String, View>?) {
        initWebViews()
        initScrollArrow()
    }

    private fun initScrollArrow() {
        val params = FrameLayout.LayoutParams(
                Utils.dpToPixel(45f, activity),
                Utils.dpToPixel(45f, activity))
        params.bottomMargin = Utils.dpToPixel(6f, activity)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        scrollArrow.apply {
            layoutParams = params
            setImageResource(R.drawable.nm_webview_scroll_arrow)
            visibility = View.GONE
            contentDescription = getLocaleContext().getString(R.string.nm_webview_scrollable_down)
        }
        // A View can have only one parent, and addView throws if it already has one, so the arrow
        // is detached before being added; nothing is added if the container id is not found.
        findViewById<ViewGroup>(R.id.nm_webview_bottom_top)?.apply {
            val scrollArrowParent = scrollArrow.parent
            if (scrollArrowParent is ViewGroup) {
                scrollArrowParent.removeView(scrollArrow)
            }
            addView(scrollArrow)
        }
    }

    private fun initWebViews() {
        val webViewFrame = findViewById<FrameLayout>(R.id.nm_webview_webview_frame) ?: return
        // The same WebView instances are reused, so the frame is emptied first; adding a view that
        // is still attached would throw.
        webViewFrame.removeAllViews()

        val promotionListCount = promotionList?.size ?: 0
        (0 until promotionListCount).forEach { index ->
            val data = promotionList?.get(index)

            val webView = webViewList[index]
            // Inserting at child index 0 places each later WebView behind the earlier ones, so
            // with three promotions the child order becomes 2, 1, 0 and the first promotion is on
            // top.
            webViewFrame.addView(webView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Later promotions load while invisible, which PromotionWebViewClient relies on to
            // queue their non-default links.
            if (index != 0) {
                webView.visibility = View.INVISIBLE
            }

            webView.setOnScrollChangeListenerCompat(object: NMWebView.OnScrollChangeListener {
                override fun onScrollChange(view: NMWebView, x: Int, y: Int, oldX: Int, oldY: Int) {
                    Log.d(TAG, "onScrollChange : ${x}, ${y}, ${oldX}, ${oldY}")
                    // A larger y means the content moved down, so any downward scroll hides the
                    // arrow; scrolling back up does not show it here.
                    if (y > oldY) {
                        Log.d(TAG, "onScrollChange hideScrollArrow")
                        hideScrollArrow()
                    }
                }
            })

            webView.webViewClient = controller.webViewClient
            webView.webChromeClient = controller.webChromeClient
            // Page JavaScript reaches the interface under the name "native".
            webView.addJavascriptInterface(PromotionJavascriptInterface(webView, this, promotionController), "native")

            config.extraUserAgent?.let {
                webView.settings.userAgentString = "${webView.settings.userAgentString} $it"
            }

            // A missing entry or url loads the empty string.
            webView.loadUrl(data?.url ?: "")
        }

        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    override fun onClickClose(): Boolean {
        return promotionController.onClickClose()
    }

    override fun onClickErrorView(errorLayout: ViewGroup, errorImage: ImageView, errorText: TextView): Boolean {
        return promotionController.onClickErrorView()
    }

    private fun removeCurrentWebView() {
        nmWebView?.onDestroy()
    }

    /**
     * 현재 연속 프로모션에서 다음 화면으로 넘어간다.
     */
    fun nextWebView(): Boolean {
        // Must happen before the increment, because nmWebView resolves through promotionIndex and
        // would otherwise point at the next view.
        removeCurrentWebView()

        // The index is advanced even when no next view exists, so after the last promotion webView
        // and nmWebView return null.
        promotionController.promotionIndex++
        val nextWebView = nmWebView ?: return false

        nextWebView.visibility = View.VISIBLE
        syncViews()
        return true
    }

    private fun syncViews() {
        // Title, navigation buttons, progress, not-show-today and error state were last set for
        // the previous view, so each is re-applied for the newly current one.
        controller.onReceivedTitle(webView, webView?.title)
        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        progressBar?.visibility = View.GONE
        notShowToday?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        adjustFloatingBackMargin()
        syncScrollArrow()
        try {
            // A ClassCastException here is printed and ignored.
            setErrorViewVisible(nmWebView?.isError ?: false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    fun syncScrollArrow() {
        if (isEnabledScrollArrow(nmWebView)) {
            showScrollArrow()
        } else {
            hideScrollArrow()
        }
    }

    private fun isEnabledScrollArrow(webView: NMWebView?): Boolean {
        // Orientation and scroll offset come from the current nmWebView, not the parameter; only
        // isScrollable is read from the parameter.
        val orientation = nmWebView?.context?.resources?.configuration?.orientation
        // All three must hold: landscape, a scroll offset of 0 (null counts as 0, since ?: binds
        // tighter than ==), and a scrollable page.
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                && nmWebView?.verticalScrollOffset ?: 0 == 0
                && webView?.isScrollable == true
    }

    private fun showScrollArrow() {
        scrollArrow.apply {
            // Moves from 30 px above the resting position down to it over 500 ms; repeatCount 1
            // plays the bounce twice.
            val anim = android.view.animation.TranslateAnimation(0f, 0f, -30f, 0f).apply {
                repeatCount = 1
                duration = 500
            }
            startAnimation(anim)
            visibility = View.VISIBLE
        }
    }

    private fun hideScrollArrow() {
        scrollArrow.apply {
            visibility = View.GONE
            // Stops a bounce that is still running so it does not keep playing on a hidden view.
            clearAnimation()
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        super.onOrientationChanged(orientation)
        // Rotation changes the landscape condition, so arrow visibility is recomputed.
        syncScrollArrow()
    }
}
