/*
 * Runs an in-game prompt that asks the player to review the game, then requests and shows a reward
 * when the player comes back from the review page. A show request goes through showReview, which
 * checks the INTERNET permission, the player's stored review status, and the session's URLs and
 * game token. It then asks the review-info endpoint whether and how to prompt, and uses a stored
 * per-player counter to decide when the ask dialog appears. When a cancelled result for
 * GAME_REVIEW_REQUEST_CODE arrives, onActivityResult requests the reward and shows either the
 * reward dialog or the error dialog. The single shared instance keeps the current activity,
 * listener, player id, review info and the three dialogs between these calls, and the lifecycle
 * hooks forward resume and configuration changes to whichever dialog is showing.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UIView implements.
 */
public class GameReview implements IUIView
{
    /**
     * Set by setLocation; being static, it holds the last location given.
     */
    public static int GAME_REVIEW;
    /**
     * onActivityResult acts only on results carrying this request code.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;
    /**
     * Logged by the constructor and stored by isNewVersion to detect the first session after the
     * value changes.
     */
    private static final String VERSION = "1.0.1.4000";
    private static final String TAG = GameReview.class.getName();

    /**
     * Read from the session in showReview and reused as the reward endpoint in onActivityResult,
     * so the reward path depends on an earlier showReview call.
     */
    private String reviewInfoUrl;
    /**
     * Base of the review page address that showReviewDialog hands to the ask dialog.
     */
    private String reviewUrl;
    private AskReviewDialog askReviewDialog;
    private RewardReviewDialog rewardReviewDialog;
    private ErrorReviewDialog errorDialog;
    /**
     * Set by showReview; cleared by onDestroy and by dismissing the reward or error dialog. Each
     * dialog helper returns early while it is null.
     */
    private Activity activity;
    private UIView.UIViewListener uiViewListener;
    /**
     * Player id copied from the session in initializeRewardReview; it keys the stored review
     * status and counter.
     */
    private String pinId;
    /**
     * Filled from the info response before the ask dialog is built; the reward dialog later reads
     * its texts from it.
     */
    private ReviewInformation reviewInfo;

    @Override
    public void setLocation(int location, int upperLocation) {
        // upperLocation is ignored.
        GAME_REVIEW = location;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // The location argument is not passed on; the dialogs are built on whatever activity
        // ActivityManager currently returns.
        showReview(ActivityManager.getInstance().getActivity(), listener);
    }

    @Override
    public void close() {
        // Dismisses every dialog that was ever created, whether or not it is showing; unlike
        // onDestroy, it keeps the activity and listener.
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }

        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Only dialogs that are currently showing are told to resume.
        if (askReviewDialog != null && askReviewDialog.isShowing()) {
            askReviewDialog.onResume();
        }

        if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) {
            rewardReviewDialog.onResume();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.onResume();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }
        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        // With these cleared, a response that arrives later shows no dialog, because each dialog
        // helper checks the activity first, and it reports to no listener.
        activity = null;
        uiViewListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Same showing-only rule as onResume.
        if (askReviewDialog != null && askReviewDialog.isShowing()) {
            askReviewDialog.onConfigurationChanged();
        }

        if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) {
            rewardReviewDialog.onConfigurationChanged();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Any other request code, and any non-cancelled result for this one, is ignored. A cancelled
     * result is treated as the player returning from the review page, so the ask dialog is closed
     * and the reward is requested from reviewInfoUrl.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GAME_REVIEW_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Comeback : review popup");

                // Dismissing runs the ask dialog's dismiss listener, which reports onClosed unless
                // a market click or a sent review was recorded.
                if (askReviewDialog.isShowing()){
                    askReviewDialog.dismiss();
                }

                HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        if (result.isSuccess()) {
                            try {
                                JSONObject json = new JSONObject(response);

                                // A missing errorCode counts as -1, so only an explicit 0 grants
                                // the reward.
                                int errorCode = json.optInt("errorCode", -1);
                                String errorMessage = json.optString("errorMessage", "");
                                String rewardCode = json.optString("rewardCode", "");

                                if (errorCode == 0) {
                                    // The reward dialog is posted to the UI thread, the reward
                                    // code is logged, and onRewarded fires at once, before the
                                    // player closes that dialog.
                                    showRewardReviewDialog();
                                    GameReviewLog.rewardSuccess(rewardCode);

                                    if (uiViewListener != null) {
                                        uiViewListener.onRewarded();
                                    }
                                } else {
                                    Log.e(TAG, "CustomerSupport error code : " + errorCode + ", error message : " + errorMessage);
                                    // Any nonzero code ends in the error dialog, whose dismissal
                                    // reports onClosed.
                                    showErrorDialog();
                                }

                            } catch (JSONException e) {
                                // A success body that does not parse reports onClosed rather than
                                // onFailed, and no dialog is shown.
                                e.printStackTrace();
                                if (null != uiViewListener) {
                                    uiViewListener.onClosed();
                                }
                            }
                        } else {
                            // A failed HTTP result also ends in the error dialog.
                            showErrorDialog();
                        }
                    }
                };

                SessionImpl session = SessionImpl.getInstance();
                String idpUserNo = session.getPlayerID();
                String gameToken = session.getGameToken();

                // Without a game token no reward request is sent and onFailed is reported; the ask
                // dialog has already been dismissed by this point.
                if (gameToken == null) {
                    Log.e(TAG, "gameToken is null");

                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }

                    return;
                }

                GameReviewNetwork.requestRewardGoodReview(reviewInfoUrl, idpUserNo, gameToken, httpAsyncTaskListener);
            }
        }
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Sends the version log once for each change of the stored version, not on every session.
        if (isNewVersion(context)) {
            GameReviewLog.sendNewVersion("GameReview", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int updateType) {

    }

    /**
     * Compares the stored version with VERSION and stores VERSION when they differ, so it returns
     * true once after each change and false afterwards. equals is called on the stored value, so
     * GameReviewDataManager.getVersion has to return a non-null string.
     */
    boolean isNewVersion(Context context) {
        String savedVersion = GameReviewDataManager.getVersion(context);
        boolean isNewVer = false;

        if (!savedVersion.equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            isNewVer = true;
        }

        return isNewVer;
    }

    /**
     * Texts and the store link for the dialogs, read from the review-info response; every missing
     * string field becomes an empty string.
     */
    public class ReviewInformation {
        public String title;
        public String description;
        public String buttonMarket;
        public String buttonOpinion;
        public String buttonLater1;
        public String buttonLater2;
        public String rewardTitle;
        public String rewardDesc;
        public String buttonClose;
        public String marketUrl;

        public ReviewInformation(JSONObject json) {
            this.title = json.optString("title", "");
            this.description = json.optString("description", "");
            this.buttonMarket = json.optString("buttonMarket", "");
            this.buttonOpinion = json.optString("buttonOpinion", "");
            this.buttonLater1 = json.optString("buttonLater1", "");
            this.buttonLater2 = json.optString("buttonLater2", "");
            this.rewardTitle = json.optString("rewardTitle", "");
            this.rewardDesc = json.optString("rewardDesc", "");
            this.buttonClose = json.optString("buttonClose", "");

            JSONObject marketUrlJsonObject = json.optJSONObject("marketUrl");
            if (marketUrlJsonObject == null) marketUrlJsonObject = new JSONObject();
            this.marketUrl = getMarketUrl(marketUrlJsonObject);
        }

        private String getMarketUrl(JSONObject json) {
            String returnValue = "";
            String market = com.zalvovan.Configuration.getMarket();

            if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                returnValue = json.optString("googlePackage");

                if (!returnValue.contains("market://details?id=")) {
                    returnValue = "market://details?id=" + returnValue;
                }
            } else if (market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore")) {
                returnValue = json.optString("tStorePackage");
            } else {
                Log.i(TAG, "Market not supported : " + market);
            }

            return returnValue;
        }
    }

    /**
     * Runs the local checks in order: permission, stored status, session URLs, then game token.
     * Each failure reports onFailed and stops. If all pass, it sends the info request, whose
     * listener decides whether to show the dialog. The activity and listener fields are set before
     * any of these checks.
     */
    private void showReview(final Activity activity, final UIView.UIViewListener uiViewListener) {
        if (activity == null) {
            Log.e(TAG, "Show review failed - Activity is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }

            return;
        }

        this.activity = activity;
        this.uiViewListener = uiViewListener;

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Here activity and uiViewListener are the captured parameters, not the fields, so
                // clearing the fields in onDestroy does not silence the onFailed calls in this
                // listener.
                Context context = activity.getApplicationContext();

                if (result.isSuccess()) {
                    JSONObject json = null;
                    try {
                        // A body that does not parse reports onFailed and stops.
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != uiViewListener) {
                            uiViewListener.onFailed();
                        }
                        return;
                    }

                    int errorCode = json.optInt("errorCode", -1);
                    String errorMessage = json.optString("errorMessage", "");

                    if (errorCode == 0) {
                        // Stored in the field before the remaining checks, so it is replaced even
                        // when a later check fails.
                        reviewInfo = new ReviewInformation(json);

                        String market = com.zalvovan.Configuration.getMarket();
                        boolean isGooglePlay = market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google");

                        if (isGooglePlay && TextUtils.isEmpty(reviewInfo.marketUrl.replace("market://details?id=", ""))) {
                            errorMessage = "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config";
                            Log.e(TAG, errorMessage);

                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }
                            return;
                        }

                        // A false from Utils.isAvailableIntent for the link also ends the flow
                        // with onFailed.
                        boolean isMarketUrlAvailable = Utils.isAvailableIntent(context, reviewInfo.marketUrl);
                        if (!isMarketUrlAvailable) {
                            errorMessage = "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config";
                            Log.e(TAG, errorMessage);

                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }

                            return;

                        }

                        int reviewOpenCount = json.optInt("accessCount", 0);
                        // A missing open flag counts as closed.
                        boolean isOpenReview = json.optBoolean("open", false);

                        if (!isOpenReview) {
                            errorMessage = "Not Opend : Please check your game config";
                            Log.w(TAG, errorMessage);

                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }

                            return;
                        }

                        boolean isRewardOpen = json.optBoolean("rewarded", false);

                        if (isRewardOpen) {
                            // A server-side rewarded flag is saved locally as status 3, so later
                            // calls stop at the stored-status check without any network request.
                            GameReviewDataManager.saveReviewStatus(context, pinId, 3);

                            errorMessage = "User already rewarded";
                            Log.d(TAG, errorMessage);

                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }

                            return;
                        }

                        int reviewCount = GameReviewDataManager.loadReviewCount(context, pinId);
                        // The dialog shows on the first call (stored count 0) and on every call
                        // where the stored count is a multiple of the server's "accessCount". With
                        // accessCount 3, counts 0, 3 and 6 show the dialog, while 1, 2, 4 and 5
                        // only advance the count and report failure; with accessCount 0 only the
                        // first call shows it. Either way the stored count moves up by one.
                        if (0 == reviewCount || (0 < reviewOpenCount && 0 == reviewCount % reviewOpenCount)) {
                            // showReviewDialog saves the incremented count itself, on the UI
                            // thread, after the dialog is shown.
                            showReviewDialog(reviewCount);
                        } else {
                            GameReviewDataManager.saveReviewCount(context, pinId, reviewCount + 1);
                            errorMessage = "Server Access Count : " + reviewOpenCount + " review open Count : " + reviewCount;

                            Log.d(TAG, errorMessage);

                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }

                            return;
                        }

                    } else {
                        // A nonzero or missing errorCode from the info request is logged with the
                        // server message and reported as failure.
                        Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                        if (null != uiViewListener) {
                            uiViewListener.onFailed();
                        }
                    }
                } else {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                }
            }
        };

        // initializeRewardReview also sets pinId, which the status lookup below needs.
        boolean isCheckPass = initializeRewardReview(activity.getApplicationContext());
        if (!isCheckPass) {
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            return;
        }

        // Stored statuses 2 and 3 both end the flow before any network call; other values
        // continue. The logs tie 2 to the player refusing further prompts and 3 to a reward
        // already given.
        int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);

        if (reviewStatus == 2) {
            Log.d(TAG, "User clicked \"Do not show review\"");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }

            return;
        } else if (reviewStatus == 3) {
            Log.d(TAG, "User already rewarded");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }

            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        // Both URLs must be present in the session. They are kept in fields for the ask dialog and
        // for the later reward request.
        reviewInfoUrl = session.getUrl("reviewInfoUrl");
        reviewUrl = session.getUrl("reviewUrl");

        if (reviewInfoUrl == null || reviewUrl == null) {
            Log.e(TAG, "GMC2 not contains review_info_url or review_url");

            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            return;

        }

        String idpUserNo = session.getPlayerID();
        String gameToken = session.getGameToken();

        // Without a game token the info request is not sent.
        if (gameToken == null) {
            Log.e(TAG, "gameToken is null");

            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }

            return;
        }

        GameReviewNetwork.requestGoodReview(reviewInfoUrl, idpUserNo, gameToken, httpAsyncTaskListener);
    }

    /**
     * When INTERNET permission is missing, logs the manifest line that is needed and returns
     * false. Otherwise copies the session's player id into pinId and returns true.
     */
    private boolean initializeRewardReview(Context ctx) {
        boolean isPermissionGranted = Utils.checkPermission(ctx, Manifest.permission.INTERNET);

        if (!isPermissionGranted) {
            StringBuffer errorMsg = new StringBuffer();
            errorMsg.append("Permission Denied\n");
            errorMsg.append("Please Check AndroidManifest\n");
            errorMsg.append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");

            Log.e(TAG, errorMsg.toString());
            return false;
        }

        SessionImpl session = SessionImpl.getInstance();
        pinId = session.getPlayerID();
        return true;
    }

    private void showReviewDialog(final int reviewCount) {
        // onDestroy clears the activity while the info request may still be in flight.
        if (activity == null) {
            return;
        }
        // Dialog creation is posted with runOnUiThread, so it runs on the UI thread whichever
        // thread delivered the response.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                askReviewDialog = new AskReviewDialog(activity);
                askReviewDialog.setReviewInformation(reviewInfo);
                askReviewDialog.setPinId(pinId);

                String gameCode = com.zalvovan.Configuration.getGameCode();
                StringBuffer sb = new StringBuffer();
                // With reviewUrl "R" and game code "G", the page address becomes "R/reply/G/99".
                sb.append(reviewUrl);
                sb.append("/reply/");
                sb.append(gameCode);
                sb.append("/99");
                askReviewDialog.setReviewUrl(sb.toString());

                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Later, close and an unrecorded back press report onClosed. A market
                        // click reports nothing here and leaves the outcome to onActivityResult. A
                        // dismissal after a sent review also reports nothing.
                        if (askReviewDialog.getIsUserClickLater()) {
                            Log.i(TAG, "User clicked later button");
                            if (null != uiViewListener) {
                                uiViewListener.onClosed();
                            }
                        } else if (askReviewDialog.getIsUserClickClose()) {
                            Log.i(TAG, "User clicked close button");
                            if (null != uiViewListener) {
                                uiViewListener.onClosed();
                            }
                        } else if (askReviewDialog.getIsUserClickMarket()) {
                            Log.i(TAG, "User clicked market button");
                        } else if (!askReviewDialog.getIsSendReview()) {
                            Log.i(TAG, "User clicked backpressed button");
                            if (null != uiViewListener) {
                                uiViewListener.onClosed();
                            }
                        }
                    }
                };

                askReviewDialog.setOnDismissListener(dismissListener);
                // The dialog is shown first; the counter save and onOpened follow within this same
                // UI-thread run.
                askReviewDialog.show();

                GameReviewLog.showReviewView();

                // The counter advances only when the dialog is actually shown, so a stored 0
                // becomes 1 after the first showing.
                GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewCount + 1);

                if (null != uiViewListener) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Shows a dialog with the reward texts from reviewInfo. Dismissing it saves status 3 for the
     * player, reports onClosed, and clears the activity and listener, which ends this flow.
     */
    private void showRewardReviewDialog() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {

                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // onDestroy may already have cleared the activity before the player
                        // dismisses the dialog; then nothing is saved or reported.
                        if (activity == null) {
                            return;
                        }

                        Log.i(TAG, "User clicked : rewardReView Button");
                        // Status 3 makes every later showReview stop before any request.
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, 3);

                        if (null != uiViewListener) {
                            uiViewListener.onClosed();
                        }

                        activity = null;
                        uiViewListener = null;
                    }
                };

                rewardReviewDialog = new RewardReviewDialog(activity);
                rewardReviewDialog.setRewardTitle(reviewInfo.rewardTitle);
                rewardReviewDialog.setRewardDesc(reviewInfo.rewardDesc);
                rewardReviewDialog.setButtonClose(reviewInfo.buttonClose);
                // setCancelable(false) keeps back presses and outside touches from dismissing it.
                rewardReviewDialog.setCancelable(false);
                rewardReviewDialog.setOnDismissListener(dismissListener);
                rewardReviewDialog.show();
            }
        });
    }

    /**
     * Shows an error dialog and logs the failed reward. Dismissing it reports onClosed and clears
     * the activity and listener. Unlike the reward path it saves no status, so a later showReview
     * can offer the review again.
     */
    private void showErrorDialog() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "User clicked : error reward confirm Button");
                        if (null != uiViewListener) {
                            uiViewListener.onClosed();
                        }

                        activity = null;
                        uiViewListener = null;
                    }
                };

                errorDialog = new ErrorReviewDialog(activity);
                errorDialog.setCancelable(false);
                errorDialog.setOnDismissListener(dismissListener);
                errorDialog.show();
                GameReviewLog.rewardFail();
            }
        });
    }

    /**
     * The instance is built when this holder class is first initialized, which happens on the
     * first getInstance call; class initialization runs once.
     */
    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }

    /**
     * Private, so getInstance is the only way to obtain the object; creating it logs the plugin
     * version.
     */
    private GameReview() {
        android.util.Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }
}
