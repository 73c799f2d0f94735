/*
 * Opens the old API's views, picking an SDK path for each one. show() runs contents in the WebView
 * kit for notice, cafe and promotions. Coupon and review go through UIView.show, terms go through
 * TermsOfService, and platform pages go through page() and CommonWebView. The exit view uses
 * ExitNetwork and ExitDialog. Page URLs come from session settings keys plus query strings built
 * here, and a missing key makes page() report onFailed. The quick menu is a button overlay built
 * at run time. Its view and listener live in two static fields, set by showQuickMenuView and
 * cleared by hideQuickMenuView on the UI thread.
 */
package net.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.ForumGlobal;
import com.zalvovan.uiview.contents.NoticeGlobal;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitNetwork;

import net.zalvovan.uiview.UiViewImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The old API's views, each shown by the SDK's kit for it: notice and cafe pages of the WebView kit, promotions,
 * coupon, game review, terms of service, the exit view, and pages of the platform (customer support, rewards, free
 * charge, more games; GMC2 keys customerSupportUrl, rewardUrl, freeChargeUrl, moreGamesUrl) in the common web view.
 */
public class UiView {
	private static final String TAG = "UiView";
	/**
	 * These labels line up by index with QuickMenuOptions.enabled and the actions in
	 * showQuickMenuView, so all three must keep the same order.
	 */
	private static final String[] QUICK_MENU_LABELS = {"Notice", "Cafe", "More games", "Fan page", "Support"};
	/**
	 * The menu currently on screen, or null; set and cleared only on the UI thread.
	 */
	private static ViewGroup quickMenu;
	/**
	 * The listener from the show call that added quickMenu; it hears onClosed when that menu is
	 * removed.
	 */
	private static ShowViewListener quickMenuListener;

	/** The same four callbacks as com's UIView.UIViewListener, so a ShowViewListener is handed to com as it is. */
	public interface ShowViewListener extends UIView.UIViewListener {}
	public interface CloseGameListener { void onGameClosed(); }
	public interface RequestRewardViewDataListener { void onReceived(Result result, List<RewardViewData> rewardViewDataList); }

	public enum CustomerSupportPage { Home, FAQ, Inquiry, Guide, InquiryHistory }
	public enum QuickMenutype { TOP_TO_BOTTOM, RIGHT_TO_LEFT, BOTTOM_TO_TOP, LEFT_TO_RIGHT }

	public static class RewardViewData {
		private final String rewardCode, gameName, rewardDescription, itemImageUrl;

		/**
		 * Any field absent from the object stays null.
		 */
		RewardViewData(JSONObject o) {
			rewardCode = o.optString("rewardCode", null);
			gameName = o.optString("gameName", null);
			rewardDescription = o.optString("rewardDescription", null);
			itemImageUrl = o.optString("itemImageUrl", null);
		}

		public String getRewardCode() { return rewardCode; }
		public String getGameName() { return gameName; }
		public String getRewardDescription() { return rewardDescription; }
		public String getItemImageUrl() { return itemImageUrl; }
	}

	/** Size in pixels; position in percent of the screen's width and height. */
	public static class QuickMenuOptions {
		final QuickMenutype type;
		final int width, height, positionXPercent, positionYPercent;
		final String cafeID, fanPageURL, fanPageID;
		final boolean[] enabled;

		public QuickMenuOptions(QuickMenutype type, int width, int height, int positionXPercent, int positionYPercent, String cafeID,
								String fanPageURL, String fanPageID, boolean enabledNoticeView, boolean enabledCafeView,
								boolean enabledMoreGamesView, boolean enabledFanPageView, boolean enabledCustomerSupport) {
			this.type = type;
			this.width = width;
			this.height = height;
			this.positionXPercent = positionXPercent;
			this.positionYPercent = positionYPercent;
			this.cafeID = cafeID;
			this.fanPageURL = fanPageURL;
			this.fanPageID = fanPageID;
			// Same order as QUICK_MENU_LABELS: notice, cafe, more games, fan page, support.
			enabled = new boolean[]{enabledNoticeView, enabledCafeView, enabledMoreGamesView, enabledFanPageView, enabledCustomerSupport};
		}
	}

	/** A page of the WebView kit under the Global of its kind (notice, forum), with or without its title bar. */
	private static class Page extends Contents {
		private final Contents.Global global;
		private final String url;
		private final WebViewConfig titleBar;

		Page(Contents.Global global, String url, boolean titleBar) {
			this.global = global;
			this.url = url;
			// true shows the title bar and false hides it.
			this.titleBar = new WebViewConfig().useTitleBar(titleBar);
		}

		/** Forced: the kit keeps one stored config for every Page, so each page sets its own title bar. */
		@Override
		public WebViewConfig getForcedConfig() { return titleBar; }

		@Override
		public Contents.Global getGlobal() { return global; }

		@Override
		protected URLResult onLoadUrl(Context context) { return new URLResult(url, null); }
	}

	/** The GMC2 value of key followed by more, or null when the settings lack the key. */
	private static String url(String key, String more) {
		// getUrl returns null for a key missing from the session's settings.
		String url = SessionImpl.getInstance().getUrl(key);
		return url == null ? null : url + more;
	}

	/**
	 * For example game code abc gives "?gameCode=abc".
	 */
	private static String game() { return "?gameCode=" + ConfigurationImpl.getInstance().getGameCode(); }

	private static void show(Contents contents, ShowViewListener l) {
		WebView webView = WebView.contents(contents);
		// Without a listener the kit's state changes are not forwarded; each state maps to the
		// callback of the same meaning.
		if (l != null) webView.listener((state, result) -> {
			switch (state) {
				case OPENED: l.onOpened(); break;
				case CLOSED: l.onClosed(); break;
				case FAILED: l.onFailed(); break;
				case REWARDED: l.onRewarded(); break;
			}
		});
		webView.show();
	}

	/** A page of the common web view; a link to nm<gameCode>://nmwebview/reward rewards. */
	private static void page(String url, ShowViewListener l) {
		// A null URL opens nothing and only reports onFailed, if there is a listener.
		if (url != null) CommonWebView.show(url, l);
		else if (l != null) l.onFailed();
	}

	public static void showNoticeView(int location, ShowViewListener listener) {
		// The title bar is shown unless Configuration.IS_HIDDEN_NOTICE_TITLE_BAR is set.
		show(new Page(NoticeGlobal.INSTANCE, url("noticeUrl", "?location=" + location), !Configuration.IS_HIDDEN_NOTICE_TITLE_BAR), listener);
	}

	public static void showCafeView(String cafeId, ShowViewListener listener) {
		// The cafe ID is URL-encoded into the query.
		show(new Page(ForumGlobal.INSTANCE, url("cafeUrl", "?cafeId=" + Uri.encode(cafeId)), true), listener);
	}

	public static void showPromotionView(int location, ShowViewListener listener) {
		show(new Promotion(location), listener);
	}

	public static void showCouponView(ShowViewListener listener) {
		UIView.show(Coupon.COUPON, listener);
	}

	public static void showGameReviewView(ShowViewListener listener) {
		UIView.show(GameReview.GAME_REVIEW, listener);
	}

	public static void showTermsOfServiceView(ShowViewListener listener) {
		TermsOfService.getInstance().show(0, listener);
	}

	public static void showCustomerSupportView(CustomerSupportPage page, ShowViewListener listener) {
		// For example FAQ gives customerSupportUrl + "/FAQ?gameCode=" followed by the game code.
		page(url("customerSupportUrl", "/" + page.name() + game()), listener);
	}

	public static void showFreeChargeView(ShowViewListener listener) {
		// The player ID is appended as it is, after the game code.
		page(url("freeChargeUrl", game() + "&playerID=" + SessionImpl.getInstance().getPlayerID()), listener);
	}

	public static void showRewardView(List<String> rewardCodes, ShowViewListener listener) {
		// Null or empty codes fail at once without opening a page. Otherwise the codes are
		// comma-joined and encoded, so a and b become a%2Cb.
		if (rewardCodes == null || rewardCodes.isEmpty()) listener.onFailed();
		else page(url("rewardUrl", game() + "&rewardCodes=" + Uri.encode(TextUtils.join(",", rewardCodes))), listener);
	}

	/**
	 * Posts to rewardUrl + "/data" through Push.request, which adds the game code, player ID and
	 * game token; the codes go as one comma-joined value.
	 */
	public static void reqeustRewardViewData(List<String> rewardCodes, RequestRewardViewDataListener listener) {
		if (rewardCodes == null || rewardCodes.isEmpty()) {
			listener.onReceived(new Result(65538, "rewardCodes is null or empty"), null);
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("rewardCodes", TextUtils.join(",", rewardCodes));
		Push.request(url("rewardUrl", "/data"), params, (result, data) -> {
			List<RewardViewData> list = new ArrayList<>();
			JSONArray array = data == null ? null : data.optJSONArray("list");
			// One RewardViewData per element of "list"; null data or a missing list gives an empty
			// list with the request's result.
			for (int i = 0; array != null && i < array.length(); i++) list.add(new RewardViewData(array.optJSONObject(i)));
			listener.onReceived(result, list);
		});
	}

	public static void showExitView(String gameLinkUrl) {
		showExitView(gameLinkUrl, null);
	}

	/** The exit dialog with the platform's promoted game (its image fetched first); without a listener, exit finishes the activity. */
	public static void showExitView(String gameLinkUrl, CloseGameListener listener) {
		Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			// With no activity the call only logs a warning, and the listener is never called.
			Log.w(TAG, "showExitView : activity is null");
			return;
		}
		ExitNetwork.requestExitViewInfo(activity, SessionImpl.getInstance().getUrl("exitInfoUrl"), SessionImpl.getInstance().getPlayerID(), (result, info) -> {
			// image stays empty when info is not JSON or has no "game" object; the dialog is then
			// shown without waiting for a bitmap.
			String image = "";
			try {
				image = new JSONObject(info).getJSONObject("game").optString("imgUrl");
			} catch (Exception e) {
				Log.w(TAG, "no exit view info : " + result);
			}
			Runnable show = () -> {
				// A one-element array lets the click handler reach the dialog that the same
				// expression is building.
				ExitDialog[] dialog = new ExitDialog[1];
				dialog[0] = new ExitDialog(activity, v -> {
					dialog[0].dismiss();
					// A listener replaces the default of finishing the activity.
					if (listener != null) listener.onGameClosed();
					else activity.finish();
				}, com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME, info, gameLinkUrl);
				dialog[0].show();
			};
			// The bitmap fetch only delays showing the dialog; show runs whatever code comes back.
			if (image.isEmpty()) show.run();
			else ExitNetwork.getBitmap(activity, image, (code, bitmap) -> show.run());
		});
	}

	/** An overlay of the enabled buttons, each opening its view; the listener hears opened, and closed on hide. */
	public static void showQuickMenuView(QuickMenuOptions options, ShowViewListener listener) {
		Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			listener.onFailed();
			return;
		}
		// These line up by index with the labels and enabled flags; views opened from the menu get
		// no listener.
		Runnable[] actions = {
				() -> showNoticeView(0, null),
				() -> showCafeView(options.cafeID, null),
				() -> page(url("moreGamesUrl", game()), null),
				() -> UiViewImpl.getInstance().showFanPage(options.fanPageID, options.fanPageURL),
				() -> showCustomerSupportView(CustomerSupportPage.Home, null)};
		// All view work runs on the UI thread.
		activity.runOnUiThread(() -> {
			// Already on the UI thread here, so the earlier menu is removed and its listener hears
			// onClosed before the new menu takes the fields.
			hideQuickMenuView();
			boolean vertical = options.type == QuickMenutype.TOP_TO_BOTTOM || options.type == QuickMenutype.BOTTOM_TO_TOP;
			// A reversed type inserts each button at index 0, so later buttons come first. With
			// BOTTOM_TO_TOP and all five enabled, Support is on top and Notice is at the bottom.
			boolean reversed = options.type == QuickMenutype.BOTTOM_TO_TOP || options.type == QuickMenutype.RIGHT_TO_LEFT;
			LinearLayout menu = new LinearLayout(activity);
			menu.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (int i = 0; i < actions.length; i++) {
				if (!options.enabled[i]) continue;
				Button button = new Button(activity);
				button.setText(QUICK_MENU_LABELS[i]);
				Runnable action = actions[i];
				button.setOnClickListener(v -> action.run());
				// Zero size along the axis with weight 1 splits the menu's length equally among
				// the enabled buttons.
				menu.addView(button, reversed ? 0 : menu.getChildCount(), new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0, vertical ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			DisplayMetrics screen = activity.getResources().getDisplayMetrics();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(options.width, options.height);
			// The multiply comes before the integer division, so 10 percent of a 1080-pixel width
			// gives a 108-pixel margin.
			params.leftMargin = screen.widthPixels * options.positionXPercent / 100;
			params.topMargin = screen.heightPixels * options.positionYPercent / 100;
			activity.addContentView(menu, params);
			quickMenu = menu;
			quickMenuListener = listener;
			// onOpened is called only after the menu is attached and stored.
			listener.onOpened();
		});
	}

	public static void hideQuickMenuView() {
		// A local copy, so the posted removal can check the field still holds the same menu.
		ViewGroup menu = quickMenu;
		if (menu == null) return;
		((Activity) menu.getContext()).runOnUiThread(() -> {
			// Skips when the menu was already removed or replaced before this ran, so two hides
			// remove it only once.
			if (quickMenu != menu) return;
			((ViewGroup) menu.getParent()).removeView(menu);
			quickMenu = null;
			// The listener given when this menu was shown hears that it closed.
			quickMenuListener.onClosed();
		});
	}
}
