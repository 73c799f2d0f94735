/*
 * Both requests POST the same four parameters to reviewInfoUrl with /info or /reward appended:
 * game code and market from Configuration, plus the caller's user number and game token. The
 * response goes to the caller's listener.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * GameReview's server calls, both on GMC2 reviewInfoUrl: the review info (texts, market, open, rewarded) and the
 * review reward.
 */
public class GameReviewNetwork {
    public static void requestGoodReview(String reviewInfoUrl, String idpUserNo, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        post(reviewInfoUrl + "/info", idpUserNo, gameToken, listener);
    }

    public static void requestRewardGoodReview(String reviewInfoUrl, String idpUserNo, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        post(reviewInfoUrl + "/reward", idpUserNo, gameToken, listener);
    }

    /**
     * The listener is passed straight to HttpAsyncTask, so success and failure handling belong to
     * the caller.
     */
    private static void post(String url, String idpUserNo, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("market", Configuration.getMarket());
        params.put("idpUserNo", idpUserNo);
        params.put("gameToken", gameToken);
        new HttpAsyncTask(url, HttpAsyncTask.POST).execute(params, listener);
    }
}
