package net.zalvovan.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

/**
 * The views that the old API opens outside the SDK: the game's Facebook fan page, in whichever app takes its URL
 * (the Facebook app or a browser).
 */
public class UiViewImpl {
	private static final String TAG = "UiViewImpl";
	/**
	 * Built eagerly, so getInstance never returns null.
	 */
	private static final UiViewImpl instance = new UiViewImpl();

	public static UiViewImpl getInstance() { return instance; }

	public void showFanPage(String facebookFanPageID, String facebookFanPageUrl) {
		Activity activity = ActivityManager.getInstance().getActivity();
		// With no activity or no URL, nothing opens. The page ID is only used in this log line.
		if (activity == null || TextUtils.isEmpty(facebookFanPageUrl)) {
			Log.w(TAG, "showFanPage : no activity or no fan page URL (page " + facebookFanPageID + ")");
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookFanPageUrl)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "showFanPage : " + e);
		}
	}
}
