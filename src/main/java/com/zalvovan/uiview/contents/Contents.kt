package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.UUID
import kotlin.reflect.KClass

/**
 * What a web view shows: each subclass finds its URL (onLoadUrl, off the main thread) and may replace the view
 * manager, the web view client and the close result. Its Global holds what all contents of a kind share.
 */
abstract class Contents {
    abstract class Global {
        abstract val contentsCode: Int
        abstract val contentsName: String
        /**
         * Preferences are stored under contentsName by default.
         */
        open val preferenceConfig: WebViewPreference.Config get() = WebViewPreference.Config(contentsName, "")
        /** Whether show() waits in the session's queue until createSession ends, instead of failing. */
        open val waitForGMC2Loaded: Boolean get() = false
        /** Whether WebView.setConfig is ignored for these contents. */
        open val disableSetConfig: Boolean get() = false
        /**
         * The page opened last, until it closes with a result: <contentsName>/close closes it without telling its
         * listener, <contentsName>/callback tells it.
         */
        internal var page: WebViewController? = null

        /**
         * Override this to return a controller subclass for these contents.
         */
        internal open fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents,
            listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            WebViewController(activity, dialog, contents, listener, config)

        /** The contents that a deep link nm<gameCode>://<contentsName>/show?... shows, or null. */
        open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = null

        /** The deep link's "location" parameter; 0 when absent or not a number. */
        protected fun getLocation(uri: Uri): Int = uri.getQueryParameter("location")?.toIntOrNull() ?: 0

        protected fun onInvalidLocation(activity: Activity, location: Int) {
            // Reports only through the deep-link listener; if no listener is set, nobody hears of
            // the failure.
            WebViewPlugin.onDeepLinkListener?.onEvent(WebViewState.FAILED, WebViewResult.Factory(contentsCode)
                .create(WebViewResult.ERROR_CODE_INVALID_LOCATION, fromDeepLink = true, format = location.toString()))
        }

        open fun onCreatedSession() {}
        open fun onInitializedSession() {}
        open fun onSignedSession() {}
        open fun onUpdatedSession(actionCode: Int) {}
    }

    /** onLoadUrl's answer: the URL (and POST body) to load, or the failure. */
    open class URLResult {
        /**
         * Each constructor sets either url or result. loadUrl still fails a null or empty url.
         */
        val url: String?
        val postData: ByteArray?
        val result: WebViewResult?

        constructor(url: String?, postData: ByteArray?) {
            this.url = url
            this.postData = postData
            this.result = null
        }

        constructor(result: WebViewResult) {
            this.url = null
            this.postData = null
            this.result = result
        }
    }

    companion object {
        private val TAG = Contents::class.java.name

        /**
         * Only the Globals listed here receive session events and deep links. Globals in
         * ContentsGlobals other than SelfCertificationGlobal get neither.
         */
        val GLOBALS: Map<KClass<out Contents>, Global> = mapOf(
            CommonWebView::class to CommonWebViewGlobal,
            Promotion::class to PromotionGlobal,
            SelfCertification::class to SelfCertificationGlobal,
        )

        /**
         * distinct() keeps a Global mapped from several classes from being called twice.
         */
        private val globals get() = GLOBALS.values.distinct()

        fun onCreatedSession() = globals.forEach { it.onCreatedSession() }
        fun onInitializedSession() = globals.forEach { it.onInitializedSession() }
        fun onSignedSession() = globals.forEach { it.onSignedSession() }
        fun onUpdatedSession(actionCode: Int) = globals.forEach { it.onUpdatedSession(actionCode) }

        /**
         * nm<gameCode>://<contentsName>/show?...&close=<kit>&callback=<kit>: shows the contents that the Global makes of the
         * link, starting <close kit>/close when it opens and <callback kit>/callback when it closes; /close and /callback
         * reach the page that these contents showed last.
         */
        fun onDeepLink(activity: Activity?, uri: Uri?) {
            // The link's host picks the Global, ignoring case. An unknown host is only logged, and
            // no listener is told.
            val global = globals.firstOrNull { it.contentsName.equals(uri?.host, ignoreCase = true) } ?: run {
                Log.w(TAG, "No contents for $uri")
                return
            }
            val listener = WebViewPlugin.onDeepLinkListener
            val fail = { code: Int -> listener?.onEvent(WebViewState.FAILED, WebViewResult.Factory(global.contentsCode).create(code, fromDeepLink = true)) }
            when {
                // The checks run in order, so a null activity fails before the path is looked at.
                activity == null -> fail(WebViewResult.ERROR_CODE_NOT_CREATE_SESSION)
                activity.isFinishing -> fail(WebViewResult.ERROR_CODE_ACTIVITY_IS_FINISHING)
                // A null uri or a path of only slashes counts as empty; for example, "//" trims to
                // "".
                uri?.path?.trim('/').isNullOrEmpty() -> fail(WebViewResult.ERROR_CODE_EMPTY_DEEPLINK_PATH)
                // uri is non-null here because the empty-path check above passed. A Global that
                // returns null shows nothing and reports no failure.
                WebViewDeepLinkUtil.matches(uri?.path, "show") -> global.getContentsForShowDeepLink(activity, uri!!)?.let {
                    it.fromDeepLink = true
                    // The CLOSED handler reads this field again when it fires, so a change made in
                    // the meantime decides which kit is called back.
                    it.callbackKitName = uri.getQueryParameter("callback")
                    val close = uri.getQueryParameter("close")
                    val start = { link: Uri -> WebViewDeepLinkUtil.startDeepLink(activity, link) }
                    WebView.contents(it).listener(OnWebViewEventListener.addCallback(listener, mapOf(
                        WebViewState.OPENED to { if (!close.isNullOrEmpty()) start(CommonWebViewDeepLinkManager.getCloseUri(close)) },
                        WebViewState.CLOSED to {
                            it.callbackKitName.let { kit -> if (!kit.isNullOrEmpty()) start(CommonWebViewDeepLinkManager.getCallbackUri(kit)) }
                        }))).show()
                }
                // Closing with a null result sends no CLOSED event and leaves page set, so a later
                // /callback still reaches that listener.
                WebViewDeepLinkUtil.matches(uri?.path, "close") -> global.page?.close(null)
                // Sends CLOSED with RESULT_OK and clears page, so a second /callback does nothing.
                WebViewDeepLinkUtil.matches(uri?.path, "callback") ->
                    global.page?.listener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK).also { global.page = null }
                else -> fail(WebViewResult.ERROR_CODE_UNDEFINED_DEEPLINK_PATH)
            }
        }
    }

    abstract val global: Global
    open val defaultConfig: WebViewConfig = WebViewConfig()
    open val forcedConfig: WebViewConfig? = null
    /** Whether the dialog is shown transparent and untouchable. */
    open val isShowInvisibly: Boolean get() = false
    /**
     * Set only by onDeepLink; loadUrl copies it into every failure it reports.
     */
    var fromDeepLink = false
        internal set
    /** The kit to call back (<kit>/callback) when these contents, opened by a deep link, close. */
    open var callbackKitName: String? = null
        internal set
    open val softInputMode: Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    var trackingId: String? = null
        internal set
    var url: String = ""
        internal set
    var postData: ByteArray? = null
        internal set
    /**
     * By default there is one key per kind, so "not show today" covers every page of that kind.
     */
    open val doNotShowTodayKey: String get() = global.contentsName

    /**
     * lazy because global is abstract; reading it while the base class initialises would come
     * before the subclass is ready.
     */
    protected val resultFactory: WebViewResult.Factory by lazy { WebViewResult.Factory(global.contentsCode) }

    protected fun toUrlResult(result: WebViewResult) = URLResult(result)

    /** A failure (code 1) unless a player is signed in. */
    protected fun checkSignIn(): URLResult? =
        if (SessionImpl.getInstance().status == SessionStatus.SIGNED) null
        else URLResult(resultFactory.create(WebViewResult.ERROR_CODE_NOT_SIGN_IN, fromDeepLink = fromDeepLink))

    /** Runs on a worker thread; may block (Promotion waits for the server). */
    protected abstract fun onLoadUrl(context: Context): URLResult

    /** Fails when marked "not show today"; otherwise finds the URL off the main thread, then runs onLoaded on it. */
    internal fun loadUrl(activity: Activity, listener: OnWebViewEventListener, onLoaded: () -> Unit) {
        // Checked on the calling thread before any worker starts; a page marked for today fails
        // without a URL lookup.
        if (WebViewPreference.with(activity, global.preferenceConfig).isNotShowToday(doNotShowTodayKey)) {
            listener.onEvent(WebViewState.FAILED, resultFactory.create(WebViewResult.ERROR_CODE_IS_NOT_SHOW_TODAY, fromDeepLink = fromDeepLink))
            return
        }
        // Bound to the main looper, so the result and onLoaded always run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val urlResult = try {
                onLoadUrl(activity.applicationContext)
            } catch (e: Exception) {
                URLResult(resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN, fromDeepLink = fromDeepLink, errorMessage = e.toString()))
            }
            handler.post {
                // A result that is set wins; otherwise a null or empty url is the failure.
                val failure = urlResult.result
                    ?: if (urlResult.url.isNullOrEmpty()) resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL, fromDeepLink = fromDeepLink) else null
                if (failure != null) {
                    listener.onEvent(WebViewState.FAILED, failure)
                } else {
                    // url, postData and trackingId change only on success, on the main thread,
                    // with a new trackingId for each load.
                    url = urlResult.url!!
                    postData = urlResult.postData
                    trackingId = UUID.randomUUID().toString()
                    onLoaded()
                }
            }
        }.start()
    }

    open fun onOpened(activity: Activity, controller: BaseWebViewController) = onOpened(activity)
    open fun onOpened(activity: Activity) {}
    /** The result the listener gets with CLOSED; null sends no CLOSED event. */
    open fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? = eventResult
    /** True when the contents handled the broadcast action itself. */
    open fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: BaseWebViewController): Boolean = false
    internal open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager = ViewManager(controller, config)
    open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = NMWebViewClient(controller)
    open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient = NMWebChromeClient(controller)

    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value) = getViewManager(controller, config)
    internal fun getWebViewClientInternal(controller: WebViewController) = getWebViewClient(controller)
    internal fun getWebChromeClientInternal(controller: WebViewController) = getWebChromeClient(controller)
    internal fun onOpenedInternal(activity: Activity, controller: WebViewController) {
        // Recorded before onOpened, so the subclass and any deep link already see this controller.
        global.page = controller
        onOpened(activity, controller)
    }
    internal fun onClosedInternal(activity: Activity, controller: WebViewController, result: WebViewResult?) =
        onClosed(activity, result).also { if (result != null) global.page = null }
    internal fun onReceivedBroadcastInternal(activity: Activity, action: String, extras: Bundle, controller: WebViewController) =
        onReceivedBroadcast(activity, action, extras, controller)
}

/** Contents shown at a numbered location (1..1000), such as promotions. */
abstract class LocationContents(val location: Int) : Contents() {
    /** A skip (code 6) while the stored skip count is above 0, counting it down. */
    protected fun checkSkipCount(context: Context): URLResult? {
        val preference = WebViewPreference.with(context, global.preferenceConfig)
        val count = preference.skipCount
        // A count of 0 or less means no skip. A count of 2 skips this load and the next, storing 1
        // and then 0, and the third load goes ahead.
        if (count <= 0) return null
        preference.skipCount = count - 1
        // The message carries the count as it was before it was decremented.
        return URLResult(resultFactory.create(WebViewResult.ERROR_CODE_SKIP, fromDeepLink = fromDeepLink, format = "skipCount $count"))
    }
}
