package com.zalvovan.uiview.tos

import android.net.Uri
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.uiview.coupon.CouponDeepLinkManager

/** The kit's deep links: nm<gameCode>://<host>/<path>, opened as view intents. */
internal object TosDeepLinkManager {
    const val HOST = "termsofservice"

    /**
     * Read at each call: game code "1234" gives scheme "nm1234".
     */
    @JvmStatic
    fun getScheme(): String = "nm" + ConfigurationImpl.getInstance().gameCode

    @JvmStatic
    fun startDeepLink(uri: Uri) = CouponDeepLinkManager.startDeepLink(uri)

    @JvmStatic
    fun getPurchaseUri(trackingId: String, productCode: String): Uri = CouponDeepLinkManager.getPurchaseUri(trackingId, productCode)

    /** The link with close=termsofservice: the kit it opens closes this kit's page. */
    @JvmStatic
    fun appendClose(url: String): Uri = Uri.parse(url).buildUpon().appendQueryParameter("close", HOST).build()

    /** The link with callback=<kit>: the kit it opens calls that kit back when it closes. */
    @JvmStatic
    fun appendCallback(url: String, callback: String): Uri = Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build()

    /** Tells the game that the parent cancelled the child's consent (COPPA status 5). */
    @JvmStatic
    fun getParentCanceledUri(): Uri = Uri.parse("${getScheme()}://app.event.manager/coppa?status=5")
}
