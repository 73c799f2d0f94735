package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** Promotion platform logs (group 102 PROMOTION): show 10, click 11 (type 1 page, 2 /show, 3 /run, 4 other kit or app event), close 12 (type 1 close, 2 not show today, 3 app event, 4 /run). */
object PromotionLog {
    /**
     * Group shared with CouponLog and ExitLog, which use other detail codes.
     */
    private const val GROUP_PROMOTION = 102

    fun sendShowLog(context: Context, promotion: PromotionData?, index: Int) = send(10, promotion, index, null)

    fun sendClickLog(promotion: PromotionData?, index: Int, type: Int) = send(11, promotion, index, type)

    fun sendCloseLog(promotion: PromotionData?, index: Int, type: Int) = send(12, promotion, index, type)

    /**
     * Every log has GameCode, Pid (null without a promotion) and Index; Type is added only for
     * click and close.
     */
    private fun send(detail: Int, promotion: PromotionData?, index: Int, type: Int?) {
        val desc = hashMapOf<String, Any?>("GameCode" to Configuration.getGameCode(), "Pid" to promotion?.pid, "Index" to index)
        type?.let { desc["Type"] = it }
        LogImpl.getInstance().sendPlatformLog(GROUP_PROMOTION, detail, desc)
    }
}
