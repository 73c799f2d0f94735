/*
 * Builds and manages a WebView screen's inflated layout for a controller. Subclasses supply the
 * layout and each sub-view, and this base class wires them up once per content view. Reading
 * contentView inflates on demand. Whenever the held view instance changes, it clears the view
 * cache and reruns every init hook in a fixed order. Sync and visibility helpers then adjust
 * buttons, the progress bar and the error view from the config. For layout changes,
 * requestChangeLayout gathers rotation, orientation, cutout and keyboard state from the dialog
 * window, measures the window sizes, and hands everything to a callback object.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Insets
import android.os.Build
import android.util.Size
import android.view.DisplayCutout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

internal abstract class BaseViewManager (
    protected val controller: WebViewController,
    protected val config: WebViewConfig.Value,
) {
    companion object {
        internal val TAG: String = BaseViewManager::class.java.name
    }

    /**
     * Read once from the controller when the manager is constructed.
     */
    protected val activity: Activity = controller.activity

    // 설정값
    protected open val useNotShowToday = config.useNotShowToday

    // View Hash 값 체크를 위한 저장용 변수
    private var _contentView: View? = null
    /**
     * Identity hash of the last content view that went through the init pass; it starts at 0, so
     * the first read of contentView normally runs init.
     */
    private var contentViewHashCode = 0

    // 필요한 View 관련 객체들을 한번만 찾아오게 하기 위한 HashMap
    private val foundViews = HashMap<Int, View>()

    @Suppress("MemberVisibilityCanBePrivate")
    val contentView: View
        get() {
            // Inflates through the subclass only on first access; a view already given to
            // setContentView skips this.
            if (_contentView == null) {
                Log.d(TAG, "contentView first inflate")
                _contentView = inflate()
            }
            // A different hash means setContentView swapped in another view. The cached lookups
            // belong to the old tree, so the cache is cleared and every hook runs again. Repeated
            // reads with an unchanged view do no work.
            if (contentViewHashCode != _contentView.hashCode()) {
                Log.d(TAG, "contentViewHashCode not matched")
                contentViewHashCode = _contentView.hashCode()

                // Must come before initViews; otherwise findViewById would hand back views from
                // the discarded layout.
                foundViews.clear()
                initViews()

                // CutoutManager 초기화
                cutoutManager?.init(mainFrame)
            }

            // Non-null here because the first branch assigned it if it was missing.
            return _contentView!!
        }

    protected val localeContext: Context by lazy {
        WebViewUtil.getLocaleContext(controller.activity)
    }

    var cutoutInfo: CutoutInfo? = null
        internal set

    private lateinit var latestChangeLayoutData: ChangeLayoutData

    /* region Init Function */
    protected abstract fun inflate(): View

    /**
     * Passing a null parent returns the view detached, and the root element's XML layout params
     * are not applied.
     */
    protected fun inflate(layoutId: Int): View {
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    /**
     * setContentView(@LayoutRes layoutId: Int)로 바꿔서 써야 함.
     */
    @Deprecated("4.7.1.0", ReplaceWith("setContentView(@LayoutRes layoutId: Int)"))
    protected fun reinflate(@LayoutRes layoutId: Int) {
        setContentView(layoutId)
    }

    /**
     * Routes through the View overload so the same controller call and init pass run.
     */
    fun setContentView(@LayoutRes layoutId: Int) {
        setContentView(inflate(layoutId))
    }

    // 외부에서 불러지는 친구들
    fun setContentView(view: View = inflate()) {
        // With no argument, the subclass's inflate() builds a fresh view. The field is set before
        // the controller is told about the change.
        _contentView = view

        controller.setContentView()
        // Read only for its side effect: it forces the hash check, so the new tree is initialized
        // now rather than on its next use.
        contentView
    }

    /**
     * initDefault runs first, then each subclass hook with the views it needs, ending with custom
     * views; every getter may return null, and each hook must accept that.
     */
    private fun initViews() {
        initDefault()

        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(
            controllerBar,
            controllerBarBack,
            controllerBarForward,
            controllerBarRefresh,
            controllerBarStop,
            controllerBarBrowser,
            controllerBarShare
        )
        initCustomViews(customViews)
    }

    /**
     * Registers the JavaScript bridge under the name "native" on the WebView, if one exists.
     */
    private fun initDefault() {
        // 기본 JavaScript 세팅
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }

        // 설정으로 부터 UserAgent 추가 및 로그
        val extraUserAgent = config.extraUserAgent
        // The extra value is appended after a space: a base string S and the extra "Foo" become "S
        // Foo".
        if (extraUserAgent != null) {
            webView?.settings?.let { webViewSettings ->
                webViewSettings.userAgentString += " $extraUserAgent"
            }
        }
        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    // 각 Inflate된 View를 빨리 찾아오기 위해서 찾은 뷰를 재찾지 않게..!
    protected fun <T : View> findViewById(@IdRes resId: Int): T? {
        // Checks the cache first; on a miss it searches contentView, and that read can itself
        // trigger inflation and the init pass.
        var v = foundViews[resId]
        if (v !is View) {
            v = contentView.findViewById(resId)
            if (v !is View) {
                // Misses are not cached, so an id absent from the layout is searched again on
                // every call.
                return null
            }
            foundViews[resId] = v
        }

        return v as? T
    }

    /**
     * Each view is read by initViews and by the helpers below, which all use safe calls, so null
     * simply means the layout has no such view.
     */
    abstract val safeArea: ViewGroup?
    abstract val mainFrame: ViewGroup?
    abstract val dimmedLayout: ViewGroup?
    abstract val closeButton: Button?
    abstract val titleBar: ViewGroup?
    abstract val titleText: TextView?
    abstract val titleUnderline: View?
    abstract val progressBar: ProgressBar?
    abstract val webView: WebView?
    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?
    abstract val floatingBackButton: Button?
    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?
    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?
    abstract val customViews: Map<String, View>?

    /**
     * 각 UI에 대해서 오버라이드 가능하게 추가한다 필요없으면 사용 안하면 되는 형태로 간다
     */
    abstract fun initMain(
        mainFrame: ViewGroup?,
        safeArea: ViewGroup?,
        dimmedLayout: ViewGroup?,
    )

    abstract fun initClose(closeButton: Button?)

    abstract fun initTitleBar(
        titleBar: ViewGroup?,
        titleText: TextView?,
        titleUnderline: View?,
    )

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initWebView(webView: WebView?)

    abstract fun initErrorView(
        errorLayout: ViewGroup?,
        errorImage: ImageView?,
        errorText: TextView?,
    )

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initNotShowToday(
        notShowTodayLayout: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?,
    )

    abstract fun initControllerBar(
        controllerBarLayout: ViewGroup?,
        controllerBarBack: View?,
        controllerBarForward: View?,
        controllerBarRefresh: View?,
        controllerBarStop: View?,
        controllerBarBrowser: View?,
        controllerBarShare: View?,
    )

    abstract fun initCustomViews(customViews: Map<String, View>?)
    /* endregion */

    /* region About Cutout Manager */
    @Deprecated("4.9.0.1")
    open val cutoutManager: BaseCutoutManager? = null

    /**
     * Shows the button only when the controller bar is off, the floating back button is enabled in
     * config, and the WebView has history to go back to; a null WebView counts as no history.
     */
    fun syncFloatingBack() {
        var visibility = View.GONE
        if (!config.useControllerBar && config.useFloatingBackButton) {
            if (webView?.canGoBack() == true) {
                visibility = View.VISIBLE
            }
        }

        floatingBackButton?.visibility = visibility
    }

    /**
     * Each arrow is enabled only if its config flag allows it and the WebView can move that way; a
     * null WebView disables both.
     */
    fun syncControllerBarBackForward() {
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack && (webView?.canGoBack() ?: false)
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward && (webView?.canGoForward() ?: false)
    }

    fun toggleRefreshStop(showRefresh: Boolean) {
        // With refresh turned off in config, refresh is hidden and stop is shown but disabled,
        // whatever showRefresh says.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            return
        }

        controllerBarRefresh?.isEnabled = true
        controllerBarStop?.isEnabled = true

        // Otherwise exactly one of the pair is visible: true shows refresh, false shows stop.
        if (showRefresh) {
            controllerBarRefresh?.visibility = View.VISIBLE
            controllerBarStop?.visibility = View.GONE
        } else {
            controllerBarRefresh?.visibility = View.GONE
            controllerBarStop?.visibility = View.VISIBLE
        }
    }

    fun setProgressBarVisible(visible: Boolean) {
        // Config can only suppress the bar: visible=true still hides it when useProgressBar is
        // false.
        progressBar?.visibility = if (visible && config.useProgressBar) View.VISIBLE else View.GONE
    }

    fun setErrorViewVisible(visible: Boolean) {
        // The error state hides the WebView, keeps the title's space with INVISIBLE, and stops
        // loading; leaving the error state restores both views but does not reload.
        if (visible) {
            webView?.visibility = View.GONE
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }
    /* endregion */

    /* region Layout Change Listener */
    // 공통 Util
    @SuppressLint("ObsoleteSdkInt")
    internal fun requestChangeLayout(dialog: Dialog) {
        // On R and later the display comes from the activity, before that from the window manager.
        @Suppress("DEPRECATION")
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else activity.windowManager.defaultDisplay
        // With no display the rotation becomes -1.
        val rotation = display?.rotation ?: -1
        val orientation = activity.resources.configuration.orientation

        val isImmersiveMode = controller.isImmersiveMode
        // Cutout and keyboard state are sampled now, before the size measurement that may be
        // deferred to a later frame.
        val displayCutout = getDisplayCutout(dialog, isImmersiveMode)
        val isKeyboardShowing = isKeyboardShowing(dialog)

        // The callback receives the sizes once they are available, together with the state
        // captured above and this manager.
        getWindowSize(dialog, RequestChangeLayoutCallback(
            orientation,
            rotation,
            displayCutout,
            isKeyboardShowing,
            this,
            dialog,
            isImmersiveMode,
        ))
    }

    private fun getWindowSize(dialog: Dialog, callback: (rootSize: Size, contentSize: Size) -> Unit) {
        // Both sizes stay 0x0 when the window or the views are missing.
        var rootSize = Size(0, 0)
        var contentSize = Size(0, 0)

        val view = dialog.window?.decorView
        view?.rootView?.let {
            rootSize = Size(it.width, it.height)
        }
        view?.findViewById<ViewGroup>(android.R.id.content)?.let {
            contentSize = Size(it.width, it.height)
        }

        // If both views exist but either width is still 0, so layout has not happened yet, the
        // sizes are read again inside a post on the root view and the callback runs then. Every
        // other case, including missing views with 0x0 sizes, calls back right away.
        if (view?.rootView != null && view.findViewById<ViewGroup>(android.R.id.content) != null) {
            if (rootSize.width == 0 || contentSize.width == 0) {
                view.rootView.post {
                    callback(
                        Size(view.rootView.width, view.rootView.height),
                        Size(view.findViewById<ViewGroup>(android.R.id.content).width, view.findViewById<ViewGroup>(android.R.id.content).height)
                    )
                }

                return
            }
        }

        callback(rootSize, contentSize)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun getDisplayCutout(dialog: Dialog, isImmersiveMode: Boolean): DisplayCutout? {
        Log.d(TAG, "ImmersiveMode : $isImmersiveMode")

        // A cutout is returned only on P and later, and only in immersive or edge-to-edge mode;
        // every other case returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isImmersiveMode || ViewUtil.isEdgeToEdgeEnabled(activity)) {
                // Prefers the real cutout from the window's current insets.
                dialog.window?.decorView?.rootWindowInsets?.displayCutout?.let { return it }

                // 인셋 정보가 없으면 빈 Cutout 반환
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // With no inset data, an empty cutout is returned so callers still take the
                    // cutout path, with no safe insets; Q and later use the Insets constructor,
                    // and older versions use the deprecated one.
                    DisplayCutout(Insets.NONE, null, null, null, null)
                } else {
                    @Suppress("DEPRECATION")
                    DisplayCutout(null, null)
                }
            }
        }

        return null
    }

    private fun isKeyboardShowing(dialog: Dialog): Boolean {
        val contentViewHeight = ViewUtil.getAdjustResizeContentHeight(dialog)
        val rootViewHeight = dialog.window?.decorView?.rootView?.height ?: 0

        // The keyboard counts as shown when the resize-adjusted content height is under 75% of the
        // root height. For example, a root of 2000 and content of 1400 gives 1400 < 1500, which is
        // true. With no window the root height is 0.
        return contentViewHeight < rootViewHeight * 0.75f
    }

    internal fun fixKeyboardIssues(dialog: Dialog, isImmersiveMode: Boolean, isKeyboardShowing: Boolean) {
        // Acts only below R in immersive mode. It reapplies immersive flags to the dialog window
        // and to the owner activity window.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isImmersiveMode) {
            // 다시한번 수행
            ViewUtil.setImmersiveMode(dialog.window, true)
            ViewUtil.setImmersiveMode(dialog.ownerActivity?.window, true)
            // 만약 키보드가 올라온 경우라면
            @Suppress("DEPRECATION")
            if (isKeyboardShowing) {
                // 네비게이션 바 숨김 플래그를 토글한다.
                dialog.window?.decorView?.apply {
                    // xor flips the hide-navigation bit: a set bit is cleared and a clear bit is
                    // set.
                    @Suppress("DEPRECATION")
                    this.systemUiVisibility = this.systemUiVisibility xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
            }
        }
    }

    open fun onConfigurationChanged(newConfig: Configuration) { }

    /**
     * Empty hooks for subclasses; this one and the two below are driven by onChangeLayout.
     */
    protected open fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) { }

    protected open fun onOrientationChanged(orientation: Int) { }

    protected open fun onApplyCutout(cutout: DisplayCutout) { }

    protected open fun onChangeLayout(changeLayoutData: ChangeLayoutData) {
        Log.d(TAG, "onChangeLayout : $changeLayoutData")

        // Dispatch order is orientation, then cutout, then keyboard; the orientation hook fires
        // only when the data marks a change.
        if (changeLayoutData.isChangedOrientation) {
            onOrientationChanged(changeLayoutData.orientation)
        }
        // Runs only for a non-null cutout. It goes either to the legacy cutout manager, when that
        // manager reports being overridden, or to onApplyCutout, never both.
        changeLayoutData.cutout?.let { nonNullCutout ->
            // Old CutoutManager가 오버라이드 돼있으면 예전 함수를 호출해주고 아니면 새로운 onApplyCutout 함수 호출
            if (cutoutManager?.isOverride() == true) {
                Log.d(TAG, "[Old] CutoutManager.onChangedCutout")
                cutoutManager?.onChangedCutout(nonNullCutout)
            }
            else {
                Log.d(TAG, "[New] onApplyCutout")
                onApplyCutout(nonNullCutout)
            }
        }
        // Called on every layout change, whether or not the keyboard state actually changed.
        onKeyboardVisibilityChanged(changeLayoutData.isKeyboardShowing)
    }
    /* endregion */
}
