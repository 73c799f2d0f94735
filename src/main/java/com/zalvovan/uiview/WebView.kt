/*
 * Builds and shows a web content screen for a Contents instance, with a fluent API that sets the
 * listener and config before show. While the session is NONE or INITIALIZING, show queues itself
 * on the session queue if the content allows waiting; otherwise it starts at once. A per-class
 * waiting flag in the companion rejects a second show while one is queued. buildConfig layers
 * global defaults, a stored per-class config, this instance's config, GMC2 values and forced
 * values. It then stores the result back as the class's config for later instances.
 */
package com.zalvovan.uiview

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast

import kotlin.reflect.KClass

class WebView internal constructor(internal val contents: Contents) {

    private val resultFactory by lazy { WebViewResult.Factory(contents.global.contentsCode) }
    /**
     * Read once at construction, so a later setConfig for the same class does not change this
     * instance.
     */
    private var preConfig: WebViewConfig? = contentsPreConfig[getContentsName(contents.javaClass)]

    private var config: WebViewConfig? = null

    private var listener: OnWebViewEventListener? = null

    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // The caller's listener is wrapped in a forwarding object, and calling listener again
        // replaces the earlier one.
        listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                onWebViewEventListener.onEvent(state, result)
            }
        }
        return this
    }

    fun config(config: WebViewConfig): WebView {
        this.config = config
        return this
    }

    fun show() {
        Log.APICalled("void ${WebView::class.java.simpleName}.show()", "Parameters\nContents : ${contents.global.contentsName}")

        Log.d(TAG, "Parameters\nContents : ${contents.global.contentsName}")

        showWhenLoadedGMC2()
    }

    /**
     * session 초기화 완료까지 기다림
     */
    private fun showWhenLoadedGMC2() {
        // The flag is keyed by the Contents class name, so WebViews of the same class share one
        // flag; a missing entry counts as not waiting.
        val isAlreadyWaiting = isWaitingForShow[contents.javaClass.name] ?: false

        // 이미 큐에 등록되어 기다리는 중이면 실패 처리함
        if (isAlreadyWaiting) {
            resultFactory.create(WebViewResult.ERROR_CODE_ALREADY_CALLED_SHOW).run {
                Log.e(TAG, message)
                listener?.onEvent(WebViewState.FAILED, this)
            }

            return
        }

        when (SessionImpl.getInstance().status) {
            SessionStatus.NONE,
            SessionStatus.INITIALIZING -> {
                // Only contents that opt in wait here; the others fail at once with the
                // not-created-session error.
                if (contents.global.waitForGMC2Loaded) {
                    Log.d(TAG, "session not initialized. waiting...")

                    Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                    // The flag is set before queuing and is cleared only by the OPENED, FAILED or
                    // CLOSED actions added in showImmediately.
                    isWaitingForShow[contents.javaClass.name] = true

                    SessionImpl.getInstance().queue.add(
                        Runnable {
                            Log.d(TAG, "reserved show start")

                            showImmediately()
                        }
                    )
                } else {
                    resultFactory.create(WebViewResult.ERROR_CODE_NOT_CREATE_SESSION)
                        .run {
                            Log.e(TAG, message)
                            listener?.onEvent(WebViewState.FAILED, this)
                        }
                }
            }
            else -> showImmediately()
        }
    }

    /**
     * WebView 화면 표시함
     */
    private fun showImmediately() {
        // onEvent is built by addCallback from the caller's listener and these per-state actions,
        // and it is what the later steps report to.
        val onEvent = OnWebViewEventListener.addCallback(listener, hashMapOf(
            WebViewState.OPENED to {
                isWaitingForShow[contents.javaClass.name] = false

                if (!contents.fromDeepLink) {
                    // Only a WebView not opened from a deep link becomes the plugin's deep-link
                    // listener.
                    WebViewPlugin.onDeepLinkListener = listener
                }
            },
            WebViewState.FAILED to {
                isWaitingForShow[contents.javaClass.name] = false
            },
            WebViewState.CLOSED to {
                isWaitingForShow[contents.javaClass.name] = false
            }
        ))

        val activity = ActivityManager.getInstance().activity
        // With no current activity, the failure is reported through onEvent rather than listener,
        // so the FAILED entry in the map applies too.
        if (activity == null) {
            resultFactory.create(WebViewResult.ERROR_CODE_NOT_CREATE_SESSION)
                .run {
                    Log.w(TAG, message)
                    onEvent.onEvent(WebViewState.FAILED, this)
                }

            return
        }

        // loadUrl receives onEvent and the block that starts WebViewActivity with this WebView.
        contents.loadUrl(activity, onEvent) {
            WebViewActivity.start(activity, this, onEvent)
        }
    }

    /**
     * Each step is applied on top of the one before it, in the order defaults, view config, web
     * config, GMC2 and then forcedConfig.
     */
    internal fun buildConfig(): WebViewConfig.Value {
        val config = contents.defaultConfig  // 글로벌 별 기본값
        // The instance config supplies view settings only when it is set and isSetViewConfig is
        // true; otherwise preConfig is used. Web settings below always come from the instance
        // config, even when it is null.
        if (this.config == null || this.config?.isSetViewConfig == false) {
            Log.d(TAG, "buildConfig: preViewConfig $preConfig")

            config.updateViewConfig(preConfig)  // Contents 별 기존 설정값
        } else {
            Log.d(TAG, "buildConfig : viewConfig ${this.config}")

            config.updateViewConfig(this.config)  // WebView 별 새로운 설정값
        }
        config.updateWebConfig(this.config) // Web 관련 설정값

        // GMC2 values are applied after the caller's settings and before the forced values.
        config.setByGMC2()

        contents.forcedConfig?.let {
            Log.d(TAG, "buildConfig: forcedConfig $it")
            config.update(it)  // 글로벌 별 강제하는 값
        }

        // 딥링크로 실행된 경우에는 기존 값을 유지함
        if (!contents.fromDeepLink) {
            // Storing the merged result makes it the preConfig for the next WebView of this class,
            // unless disableSetConfig blocks it.
            setConfig(contents.javaClass, config)
        }

        return config.build()
    }

    companion object {
        internal val TAG = WebView::class.java.name

        /**
         * WebView Library Version
         */
        const val VERSION = "4.10.0.1.1"

        /**
         * Per-class configs keyed by getContentsName, filled by setConfig and by buildConfig.
         */
        private val contentsPreConfig = HashMap<String, WebViewConfig>()

        /**
         * Per-class flags marking a show that is waiting in the session queue.
         */
        private var isWaitingForShow = hashMapOf<String, Boolean>()

        /**
         * 대상 Contents 설정
         *
         * @param contents com.zalvovan.uiview.contents.Account
         * @return WebView
         */
        @JvmStatic
        fun contents(contents: Contents): WebView = WebView(contents)

        /**
         * WebView
         *
         * @param url URL
         * @return WebView
         */
        @JvmStatic
        fun contents(url: String): WebView = WebView(CommonWebView(url))

        /**
         * WebView 닫기 요청
         */
        @JvmStatic
        fun close() {
            Log.APICalled("void ${WebView::class.java.simpleName}.close()", null)

            WebViewBroadcast.requestClose()
        }

        /**
         * 기본 설정값
         * 설정하지 않는 경우에는 default 값으로 설정됨
         *
         * @param contentsCls com.zalvovan.uiview.contents.Account::class
         * @param webViewConfig WebViewConfig 설정값
         */
        fun setConfig(contentsCls: KClass<out Contents>, webViewConfig: WebViewConfig) = setConfig(contentsCls.java, webViewConfig)

        /**
         * 기본 설정값
         * 설정하지 않는 경우에는 default 값으로 설정됨
         *
         * @param contentsCls com.zalvovan.uiview.contents.Account::class.javaObjectType
         * @param webViewConfig WebViewConfig 설정값
         */
        @JvmStatic
        fun <T: Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            Log.APICalled("void ${WebView::class.java.simpleName}.setConfig()", "Parameters\nContents : ${contentsCls.simpleName}, WebViewConfig : $webViewConfig")

            Log.d(TAG, "Parameters\nContents : ${contentsCls.simpleName}, WebViewConfig : $webViewConfig")

            // The lookup uses the Kotlin class; an unknown class gives null, and the config is
            // then stored.
            val global = Contents.GLOBALS[contentsCls.kotlin]

            if (global?.disableSetConfig == true) {
                Log.d(TAG, "DisableSetConfig")

                return
            }

            // Because the key comes from getContentsName, a subclass may overwrite its parent's
            // entry.
            contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
        }

        /**
         * If the superclass name lacks "Contents", the superclass name is the key, so a subclass
         * shares its parent's stored config. When the direct superclass name contains "Contents",
         * or there is no superclass, the class's own name is used.
         */
        private fun <T: Contents> getContentsName(contentsCls: Class<out T>): String =
            if (contentsCls.superclass?.name?.contains("Contents") == false) {
                contentsCls.superclass!!.name
            } else {
                contentsCls.name
            }
    }
}
