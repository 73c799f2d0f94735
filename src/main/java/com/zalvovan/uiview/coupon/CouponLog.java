/*
 * Builds a description holding only the game code for the shown log, and hands the version log
 * unchanged to GameReviewLog.
 */
package com.zalvovan.uiview.coupon;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.uiview.gamereview.GameReviewLog;

import java.util.HashMap;

/** Coupon's platform logs: the view shown, and a new kit version. */
public class CouponLog {
    public static final int PROMOTION = 102;

    public static void showCoupon() {
        HashMap<String, Object> desc = new HashMap<>();
        desc.put("GameCode", Configuration.getGameCode());
        // Uses group 102 with detail 10, the same pair PromotionLog uses for its show log.
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 10, desc);
    }

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        GameReviewLog.sendNewVersion(kitName, version, gameCode);
    }
}
