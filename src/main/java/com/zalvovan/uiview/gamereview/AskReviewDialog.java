/*
 * Shows a dialog that asks the player to review the game and offers three buttons: market, opinion
 * and later. The caller must call setReviewInformation, setReviewUrl and setPinId before the
 * dialog is shown, because onCreate builds the whole UI from them through adjustLayout. The
 * boolean fields record which path the player took, and the caller reads them through the getters
 * after the dialog closes. The later button keeps a per-pin status in GameReviewDataManager,
 * capped at 2, which chooses the later-button label. The opinion button writes cookies for
 * reviewUrl and opens a ReviewDialog, and how that dialog closes decides whether a reward attempt
 * runs or this dialog closes too.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.util.Locale;

/**
 * 게임 리뷰 참여 유도 Dialog 정의.
 */
public class AskReviewDialog extends ZalvovanDialog {

	private static final String TAG = AskReviewDialog.class.getName();

	/**
	 * Supplies every text and the market URL used by adjustLayout, so it must be set before
	 * onCreate.
	 */
	private GameReview.ReviewInformation reviewInfo;
	private String reviewUrl;
	private String pinId;
	private Activity activity;

	/**
	 * Set only after the market intent has actually been started, so a tap that found no handler
	 * can be retried.
	 */
	private boolean isUserClickMarket = false;
	/**
	 * Set on the first opinion tap and never reset, so each dialog instance opens at most one
	 * ReviewDialog.
	 */
	private boolean isUserSendReview = false;
	private boolean isUserClickLater = false;
	/**
	 * Set when the ReviewDialog closes without a review having been sent.
	 */
	private boolean isUserClickClose = false;
	/**
	 * Set when the ReviewDialog reports that a review was sent.
	 */
	private boolean isSendReview = false;


	public AskReviewDialog(Activity activity) {
		super(activity, 0);
		this.activity = activity;
	}

	public boolean getIsSendReview(){
		return isSendReview;
	}

	public  boolean getIsUserClickMarket(){
		return isUserClickMarket;
	}

	public void setIsUserClickLater(boolean value){
		isUserClickLater = value;
	}

	public boolean getIsUserClickLater(){
		return isUserClickLater;
	}

	public boolean getIsUserClickClose(){
		return isUserClickClose;
	}

	public void setReviewUrl(String url){
		reviewUrl = url;
	}

	public void setReviewInformation(GameReview.ReviewInformation info){
		reviewInfo = info;
	}

	public void setPinId(String pinId){
		this.pinId = pinId;
	}

	/**
	 * ZalvovanDialog
	 * &nbsp;@param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This runs before the dialog is first drawn, which is why the setters must already have
		// been called.
		adjustLayout();
	}

	/**
	 * 다이얼로그의 Layout을 orientation에 따라 조절
	 */
	private void adjustLayout(){

		// portrait layout 설정
		Context context = activity.getApplicationContext();
		// Any orientation other than portrait, including an undefined one, falls through to the
		// landscape layout.
		int currentOrientation = context.getResources().getConfiguration().orientation;
		int layout_portrait = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_ask_review_portrait");
		int layout_landscape = Utils.getResourceId(context, "layout", "nm_customersupport_ask_review_landscape");

		if (android.content.res.Configuration.ORIENTATION_PORTRAIT == currentOrientation)
		{
			setContentView(layout_portrait);
		}
		else
		{
			setContentView(layout_landscape);
		}

		// 이미지뷰 일정 영역에서 np 이미지 비율 유지.
		adjustImageViewHeight(context);

		TextView title = (TextView) findViewById(Utils.getResourceId(context,"id","dialog_title"));

		// Texts are reapplied each time adjustLayout runs, so a layout rebuild after rotation
		// shows the same content.
		title.setText(reviewInfo.title);

		TextView description = (TextView) findViewById(Utils.getResourceId(context,"id","dialog_description"));

		description.setText(reviewInfo.description);

        /*
         go TO market Button 설정
         */
		Button marketButton = (Button) findViewById(Utils.getResourceId(context,"id","dialog_market"));

		marketButton.setText(reviewInfo.buttonMarket);

		/*
		 marketButton 클릭
		 */
		marketButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "User Clicked : market Button");

				// A repeat tap after a successful launch only logs. The click log below is sent
				// even when the market URL could not be opened.
				if(isUserClickMarket){
					Log.i(TAG, "Processing now... You already touch the going to market button.");

				}else {
					boolean isAvailable = Utils.isAvailableIntent(context, reviewInfo.marketUrl);

					if(isAvailable){
						//market이 설치된 경우
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
						// Uses GameReview.GAME_REVIEW_REQUEST_CODE, the same code the opinion path
						// passes straight to GameReview.onActivityResult.
						activity.startActivityForResult(intent, GameReview.GAME_REVIEW_REQUEST_CODE);
						isUserClickMarket = true;
					}else{
						Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
					}

					//Log
					GameReviewLog.clickReviewButton(1);
				}
			}
		});

        /*
         후기 보내기 Button 설정
         */
		final Button opinionButton = (Button) findViewById(Utils.getResourceId(context,"id","dialog_opinion"));

		opinionButton.setText(reviewInfo.buttonOpinion);

		/*
		 OpinionButton 클릭
		 */
		opinionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.i(TAG, "User clicked : opinion Button");

				if(isUserSendReview){
					Log.i(TAG, "Processing now... You already touch the sending review button.");

				}else {
					// The ReviewDialog is shown with a full-screen, translucent, title-less theme.
					int customViewTheme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

					// Cookies are written before the ReviewDialog is created, so they already
					// exist for reviewUrl when the review page is opened.
					setCookie(activity, reviewUrl);

					final ReviewDialog reviewDialog = new ReviewDialog(activity, customViewTheme, reviewUrl);

					OnDismissListener listener = new OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.i(TAG, "User sent review : " + reviewDialog.getIsSendReview());

							//user가 review을 보냈으면
							if(reviewDialog.getIsSendReview()){
								// In this branch AskReviewDialog stays open. Only the not-sent
								// branch below dismisses it.
								isSendReview = true;
								GameReviewLog.showGoodReviewViewSuccess();
								GameReview.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_CANCELED, null); //보상 처리 시도
							}else{
								// A ReviewDialog closed without a review also closes this dialog
								// and marks it as closed by the user.
								isUserClickClose = true;
								dismiss();
							}
						}
					};

					// The flag is set before show(), so a fast second tap is ignored even while
					// the ReviewDialog is still appearing.
					isUserSendReview = true;
					reviewDialog.setOnDismissListener(listener);
					reviewDialog.show();


					//Log
					GameReviewLog.clickReviewButton(2);
				}
			}
		});

        /*
         나중에~ Button 설정
         */
		Button laterButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(),"id","dialog_later"));
		// A stored status of 0 (never deferred, or nothing saved) shows buttonLater1. Any other
		// status shows buttonLater2.
		int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);

		if(status == 0){
			laterButton.setText(reviewInfo.buttonLater1);
		}else{
			laterButton.setText(reviewInfo.buttonLater2);
		}

		/*
		 LaterButton 클릭
		 */
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "User Clicked : later Button");

				// activity becomes null once dismiss() has run, so the status update is skipped in
				// that case.
				if(activity == null){
					Log.e(TAG, "activity is null");
				}else{
					int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);

					// Each tap counts up to a cap of 2: 0→1, 1→2, and 2 stays 2.
					if(status < 2){
						status += 1;
						GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, status);
					}
				}

				// The flag, the log and the dismissal happen even when the status could not be
				// saved.
				isUserClickLater = true;

				//Log
				GameReviewLog.clickReviewButton(3);

				dismiss();
			}
		});
	}

	/**
	 * 리뷰 참여 Dialog의 image뷰가 넘어가는 것을 방지하기 위한 height를 조절해주는 메서드.
	 */
	private void adjustImageViewHeight(Context context){

		// 왼쪽 여백뷰의 Weight 값을 가져옴.
		int left_ID = Utils.getResourceId(context,"id","customersupport_ask_review_left_blank");
		// These casts require the left, right and main views to sit inside a LinearLayout, since
		// their weights are read from it.
		View left_layout = findViewById(left_ID);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)left_layout.getLayoutParams();
		float left_weight = linearParams.weight;


		// 오른쪽 여백뷰의 Weight 값을 가져옴.
		int right_ID = Utils.getResourceId(context,"id","customersupport_ask_review_right_blank");
		View right_layout = findViewById(right_ID);
		linearParams = (LinearLayout.LayoutParams)right_layout.getLayoutParams();
		float right_weight = linearParams.weight;


		// 중단 메인 레이아웃의 Weight 값 가져옴.
		int mainLayout_ID = Utils.getResourceId(context,"id","askreview_layout");
		LinearLayout mainLayout = (LinearLayout)findViewById(mainLayout_ID);
		linearParams = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
		float mainLayout_weight = linearParams.weight;


		// background image width & height 값을 구함.
		int image_ID = Utils.getResourceId(context,"id","customersupport_ask_review_ImageView");
		ImageView imageView = (ImageView)findViewById(image_ID);
		// Width and height are the background drawable's intrinsic size, which is used as the
		// image's aspect ratio.
		float image_width = imageView.getBackground().getIntrinsicWidth();
		float image_height = imageView.getBackground().getIntrinsicHeight();


		// 디바이스 화면의 width 구함.
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// Display.getWidth gives the full screen width in pixels, for the current orientation.
		int device_width = display.getWidth();

		//디바이스 화면의 width를 %로 구함.
		float device_width_percent = device_width*mainLayout_weight / (left_weight+right_weight+mainLayout_weight);

		//이미지의 max_width 구함.
		float image_max_width = device_width_percent;

		// 이미지의 가로 : 세로 비율 구함.
		float image_ratio = image_max_width / image_width;

		// image_max_width는 변화 없고, 이미지의 ratio만큼 height조절.
		float image_max_height = image_height * image_ratio;

		// imageView의 params 조절
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		// The main column gets its weight's share of the screen width, and the height is scaled to
		// match. For example, weights 1, 8 and 1 on a 1000 px screen give 800 px; a 400×200
		// background then has a ratio of 2, so the height becomes 400 px.
		relativeParams.height = (int)image_max_height;
		imageView.setLayoutParams(relativeParams);
	}

	/**
	 * orientation 명 변경 시 layout 변경
	 */
	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		// Rebuilding re-inflates the views and reattaches the listeners. The click flags are
		// fields, so they survive the rebuild.
		adjustLayout();
	}

	/**
	 * 다이얼로그를 보여줌
	 */
	@Override
	public void show() {
		super.show();
	}

	/**
	 * 다이얼로그를 닫음
	 */
	@Override
	public void dismiss() {
		// Clearing activity before closing is what the later button's null check relies on.
		activity =null;
		super.dismiss();
	}

	private void setCookie(Context context, String url){

		// The same pinId is sent as pinId, nickName and userId.
		String pid = pinId;
		String device = Build.MODEL;
		String osType = "ANDROID";
		String gameVer = Utils.getAppVersion(context);
		String gameCode = Configuration.getGameCode();

		// The pairs are joined with ';' and then split back into separate cookies at the split
		// below. A value that itself contains ';' would be cut into extra pieces.
		StringBuffer cookieStringBuffer = new StringBuffer();
		cookieStringBuffer.append("pinId=").append(pid).append(";");
		cookieStringBuffer.append("device=").append(device).append(";");
		cookieStringBuffer.append("osType=").append(osType).append(";");
		cookieStringBuffer.append("gameVersion=").append(gameVer).append(";");
		cookieStringBuffer.append("nickName=").append(pid).append(";");
		cookieStringBuffer.append("nickNameOpenFlag=").append("1").append(";");
		cookieStringBuffer.append("gameCode=").append(gameCode).append(";");
		cookieStringBuffer.append("userId=").append(pid).append(";");
		cookieStringBuffer.append("NS_Lang=").append(Locale.getDefault().toString());

		// String.split drops the trailing empty string, so this yields exactly nine name=value
		// cookies.
		String[] cookies = cookieStringBuffer.toString().split(";");

		// createInstance must run before CookieSyncManager.getInstance below, which needs an
		// existing instance.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// 이전에 남아 있는 쿠키 삭제
		String oldCookie = cookieManager.getCookie(url);
		// Every existing cookie is expired.
		if (oldCookie != null ) {
			// Each existing cookie name is rewritten with an empty value and a past expiry, and
			// removeExpiredCookie then purges it. Splitting on "=" always gives at least one
			// element, so the name is element 0, trimmed.
			String[] tempCookies = oldCookie.split(";");
			for (String tempCookie : tempCookies) {
				String[] nameValue = tempCookie.split("=");
				if (nameValue.length > 0){
					oldCookie = nameValue[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
					cookieManager.setCookie(url, oldCookie);
					cookieManager.removeExpiredCookie();
				}
			}
		}

		// New cookies are written only after the old ones are expired, so the purge cannot remove
		// them.
		for (String s : cookies) {
			cookieManager.setCookie(url, s);
		}

		// sync flushes the cookie changes to storage.
		CookieSyncManager.getInstance().sync();
	}
}
