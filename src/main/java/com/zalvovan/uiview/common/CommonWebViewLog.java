/*
 * Forwards a kit's new-version log, with kit name, version and game code, to GameReviewLog.
 */
package com.zalvovan.uiview.common;

import com.zalvovan.uiview.gamereview.GameReviewLog;

/** CommonWebView's platform logs. */
public class CommonWebViewLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        GameReviewLog.sendNewVersion(kitName, version, gameCode);
    }
}
