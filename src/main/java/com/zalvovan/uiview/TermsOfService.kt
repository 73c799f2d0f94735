package com.zalvovan.uiview

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.UIView
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.uiview.tos.TosLogger
import com.zalvovan.uiview.tos.coppa.CoppaManager

/**
 * The Terms of Service kit: showing the terms runs the COPPA / age gate (CoppaManager). As a plug-in it hides and
 * re-shows its dialogs with the activity, syncs the COPPA status when a channel is linked, and takes the deep link
 * nm<gameCode>://termsofservice/show?callback=<kit>, calling that kit back (<kit>/callback) when the terms end.
 */
class TermsOfService private constructor() : IUIView, IDeepLink {
    /** The kit that opened the terms by deep link, or null. */
    var callback: String? = null
        private set

    init {
        TosLogger.i("[Plug-in Version] TermsOfService : $VERSION")
    }

    /** Shows the terms; the listener gets TermsListener's codes (closed: success, failed: unknown error). */
    fun show(listener: TermsListener?) {
        Log.APICalled("void TermsOfService.show(TermsListener)", null)
        CoppaManager.showCoppa { state ->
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
        CoppaManager.showCoppa { state ->
            when (state) {
                TermsOfServiceState.OPENED -> listener?.onOpened()
                TermsOfServiceState.CLOSED -> listener?.onClosed()
                TermsOfServiceState.FAILED -> listener?.onFailed()
            }
        }
    }

    override fun onDeepLink(uri: Uri?) {
        Log.d(TAG, "onDeepLink: $uri")
        if (uri?.path?.trim('/') != "show") {
            Log.w(TAG, "undefined path: $uri")
            return
        }
        callback = uri.getQueryParameter("callback")
        CoppaManager.showCoppa { state ->
            if (state != TermsOfServiceState.OPENED) {
                callback?.takeIf { it.isNotEmpty() }?.let { TosDeepLinkManager.startDeepLink(Uri.parse("${TosDeepLinkManager.getScheme()}://$it/callback")) }
                callback = null
            }
        }
    }

    override fun onUpdatedSession(updateType: Int) = CoppaManager.loadStatusWhenChannelLoaded(updateType)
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
