/*
 * Holds the shared settings and hooks for promotion content: location constants, content code and
 * name, and the preference names. getWebViewController creates a PromotionController, which
 * Promotion's view manager and web client then expect. getContentsForShowDeepLink turns a
 * deep-link location into a Promotion. onInitializedSession migrates promotion history after the
 * base initialisation.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

object PromotionGlobal : Contents.Global() {
    private val TAG = PromotionGlobal::class.java.name

    /**
     * Locations 1 to 3 and 801 back the nested Promotion subclasses; 801 falls in the range that
     * skips the sign-in check.
     */
    const val LOCATION_MAIN = 1
    const val LOCATION_EVENT = 2
    const val LOCATION_ETC = 3
    const val LOCATION_MONITORING = 801

    override val contentsCode = 9

    override val contentsName = "promotion"

    override val preferenceConfig = WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // If contents is not a Promotion, the cast throws and a generic WebViewController is
        // returned instead.
        return try {
            PromotionController(activity, dialog, contents as Promotion, listener, config)
        } catch (classCastException: ClassCastException) {
            classCastException.printStackTrace()
            WebViewController(activity, dialog, contents, listener, config)
        }
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        // Uses the same 1..1000 range as Promotion.onLoadUrl; an out-of-range location is reported
        // through onInvalidLocation and yields null, so nothing is shown.
        if (location < 1 || location > 1000) {
            onInvalidLocation(activity, location)
            return null
        }

        // Any valid location, including ones without a named constant, gets a plain Promotion.
        return Promotion(location)
    }

    override val waitForGMC2Loaded: Boolean
        get() = true

    override fun onInitializedSession() {
        // The base handling runs first, then the history migration.
        super.onInitializedSession()
        PromotionHistoryManager.migrateHistory()
    }
}
