package com.zalvovan.uiview

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.UIView
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.uiview.tos.TosLogger
import com.zalvovan.uiview.tos.coppa.CoppaEmailGlobal
import com.zalvovan.uiview.tos.coppa.CoppaManager

/**
 * The Terms of Service kit: showing the terms runs the COPPA / age gate (CoppaManager). As a plug-in it hides and
 * re-shows its dialogs with the activity, syncs the COPPA status when a channel is linked, and takes the deep links
 * nm<gameCode>://termsofservice/show?close=<kit>&callback=<kit> (closing that kit's page, <kit>/close, when the terms
 * open, and calling that kit back, <kit>/callback, when they end), /close (closes the guardian page, which opened
 * another kit) and /callback (that kit closed: the terms end as closed).
 */
class TermsOfService private constructor() : IUIView, IDeepLink {
    /** The kit that opened the terms by deep link, or null. */
    var callback: String? = null
        /**
         * Set by each "show" link, and null again once those terms close or fail.
         */
        private set

    /** The listener of the terms shown last. */
    private var listener: TermsOfServiceEventListener? = null

    init {
        // Logged once, since the only instance is the lazy singleton.
        TosLogger.i("[Plug-in Version] TermsOfService : $VERSION")
    }

    /** Shows the terms; the listener gets TermsListener's codes (closed: success, failed: unknown error). */
    fun show(listener: TermsListener?) {
        Log.APICalled("void TermsOfService.show(TermsListener)", null)
        // Failures always report RESULT_FAILED_UNKNOWN_ERROR tagged with API_CODE_MULTIPLE_TERMS.
        showCoppa { state ->
            with(TermsListener) {
                when (state) {
                    TermsOfServiceState.OPENED -> listener?.onOpened()
                    TermsOfServiceState.CLOSED -> listener?.onClosed(RESULT_CLOSED_SUCCESS.first, RESULT_CLOSED_SUCCESS.second, null)
                    TermsOfServiceState.FAILED -> RESULT_FAILED_UNKNOWN_ERROR.from(API_CODE_MULTIPLE_TERMS)
                        .let { listener?.onFailed(it.first, it.second, null) }
                }
            }
        }
    }

    override fun show(location: Int, listener: UIView.UIViewListener?) {
        showCoppa { state ->
            when (state) {
                TermsOfServiceState.OPENED -> listener?.onOpened()
                TermsOfServiceState.CLOSED -> listener?.onClosed()
                TermsOfServiceState.FAILED -> listener?.onFailed()
            }
        }
    }

    override fun onDeepLink(uri: Uri?) {
        Log.d(TAG, "onDeepLink: $uri")
        // Slashes are trimmed, so "/show" and "show/" both match. A null URI falls to the warning.
        when (uri?.path?.trim('/')) {
            "show" -> {
                // Replaced on every "show" link, even by null.
                callback = uri.getQueryParameter("callback")
                val close = uri.getQueryParameter("close")
                showCoppa { state ->
                    if (state == TermsOfServiceState.OPENED) {
                        close?.takeIf { it.isNotEmpty() }?.let { TosDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCloseUri(it)) }
                    } else {
                        callback?.takeIf { it.isNotEmpty() }?.let { TosDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCallbackUri(it)) }
                        callback = null
                    }
                }
            }
            "close" -> CoppaEmailGlobal.page?.close(null)
            "callback" -> listener?.onEvent(TermsOfServiceState.CLOSED).also { listener = null }
            else -> Log.w(TAG, "undefined path: $uri")
        }
    }

    /**
     * The listener is kept so a later "callback" link can end these terms as CLOSED. It is cleared
     * after that, so a second link does nothing.
     */
    private fun showCoppa(listener: TermsOfServiceEventListener) = CoppaManager.showCoppa(listener.also { this.listener = it })

    override fun onUpdatedSession(updateType: Int) = CoppaManager.loadStatusWhenChannelLoaded(updateType)
    /**
     * The COPPA dialogs are hidden while the activity is stopped and shown again on resume.
     */
    override fun onResume() = CoppaManager.setDialogVisible(true)
    override fun onStop() = CoppaManager.setDialogVisible(false)
    override fun setLocation(lowerLocation: Int, upperLocation: Int) {}
    override fun close() {}
    override fun onCreatedSession() {}
    override fun onInitializedSession() {}
    override fun onSignedSession() {}
    override fun onPause() {}
    override fun onDestroy() {}
    override fun onConfigurationChanged(newConfig: Configuration?) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    companion object {
        private val TAG = TermsOfService::class.java.name
        const val VERSION = "4.10.0.1.1"

        @JvmStatic
        val instance by lazy { TermsOfService() }
    }
}
