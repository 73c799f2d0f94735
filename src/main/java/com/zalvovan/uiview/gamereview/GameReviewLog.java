package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;

/**
 * Sends review-flow events as platform logs; the group plus detail code marks the event.
 */
public class GameReviewLog {

    // Platform Log 종류 (구분자)
    public static final int SDK_VERSION = 6;
    public static final int PROMOTION = 102;

    /**
     * 이름 : clickReviewButton
     * 내용 : 게임평 참여 팝업창의 버튼클릭 로그.
     * @param clickButton 버튼 (option)
     **/
    public static void clickReviewButton(int clickButton) {

            int logGroup = PROMOTION; //Platform Log 종류 (구분자)
            // clickButton is 1 for market, 2 for opinion and 3 for later, as AskReviewDialog
            // sends.
            int logDetail = 20;       //하위로그 종류 (ex.구글 리뷰)

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("GameCode", Configuration.getGameCode()); 
            desc.put("ClickButton", clickButton);
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }

    /**
     * 이름 : showGoodReviewViewSuccess
     * 내용 : 게임평 작성팝업창의 작성하기 버튼클릭 로그.
     **/
    public static void showGoodReviewViewSuccess() {

            int logGroup = PROMOTION; //Platform Log 종류 (구분자)
            // Sent when the review dialog reports that a review was sent.
            int logDetail = 21;       //하위로그 종류 (ex.구글 리뷰)

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("GameCode", Configuration.getGameCode()); 
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }

    /**
     * 이름 : showReviewView
     * 내용 : 게임평 참여 팝업창이 나타났을때 로그.
     **/
    public static void showReviewView() {

            int logGroup = PROMOTION; //Platform Log 종류 (구분자)
            // Detail codes 19 to 23 all belong to the PROMOTION group and mark the stages of the
            // review flow.
            int logDetail = 19;       //하위로그 종류 (ex.구글 리뷰)

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("GameCode", Configuration.getGameCode()); 
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }

    /**
     * 이름 : rewardSuccess
     * 내용 : 게임평 보상성공 로그.
     * @param rewardCode 보상받은 제품코드 (option)
     **/
    public static void rewardSuccess(String rewardCode) {

            int logGroup = PROMOTION; //Platform Log 종류 (구분자)
            int logDetail = 22;       //하위로그 종류 (ex.구글 리뷰)

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("GameCode", Configuration.getGameCode()); 
            desc.put("RewardCode", rewardCode);
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }

    /**
     * 이름 : rewardFail
     * 내용 : 게임평 보상 실패 로그.
     **/
    public static void rewardFail() {

            int logGroup = PROMOTION; //Platform Log 종류 (구분자)
            int logDetail = 23;       //하위로그 종류 (ex.구글 리뷰)

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("GameCode", Configuration.getGameCode()); 
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }

    /**
     * 이름 : sendNewVersion
     * 내용 : 신버전 로그
     * @param kitName 서비스이름 (option)
     * @param version 버전정보 (option)
     * @param gameCode 게임코드 (option)
     **/
    public static void sendNewVersion(String kitName, String version, String gameCode) {

            // Uses the SDK_VERSION group, unlike the review events, and keys the game code in
            // lowercase.
            int logGroup = SDK_VERSION;   //Platform Log 종류 (구분자)
            int logDetail = 1;            //하위로그 종류 (ex.구글 리뷰)

            //신버전 로그
            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("kitName", kitName); 
            desc.put("version", version); 
            desc.put("gameCode", gameCode); 
            LogImpl.getInstance().sendPlatformLog(logGroup, logDetail, desc);
    }
}
