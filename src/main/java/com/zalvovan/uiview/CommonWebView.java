/*
 * Shows a web page in a full-screen dialog over the current activity, through one shared instance
 * that is reached both by a static show API and by deep links. The static show first compares a
 * per-URL stored date string with today's, then wraps the caller's listener, stores the wrapper on
 * the instance and posts dialog creation to the main thread. The deep-link paths /show, /close and
 * /callback drive the same dialog, stored listener and callback field. Lifecycle calls are passed
 * to the dialog only while it is showing.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink {
    /**
     * Written by setLocation with its first argument; the upperLocation argument is not stored
     * anywhere.
     */
    public static int COMMON_WEBVIEW;
    /**
     * Logged by the constructor and compared by isNewVersion with the version last saved on the
     * device.
     */
    public final static String VERSION = "1.4.4.4007.2";

    private static final String TAG = CommonWebView.class.getName();
    /**
     * Holds the most recently created dialog, which showDialog replaces on each successful post;
     * every lifecycle forwarder checks isShowing first, so a stale closed dialog held here is
     * ignored.
     */
    private CommonWebViewDialog commonWebViewDialog;
    /**
     * Set by the static show to its wrapper listener and cleared by that wrapper's onClosed; the
     * /callback deep link fires it.
     */
    private UIView.UIViewListener savedListener;
    /**
     * Holds the callback query parameter of the latest /show deep link; cleared on close and by
     * /close, and returned by getCallback.
     */
    private String callbackKit;

    @Override
    public void setLocation(int location, int upperLocation) {
        COMMON_WEBVIEW = location;
    }

    /**
     * No URL is available through this overload, so the listener always gets onFailed at once and
     * nothing is shown.
     */
    @Override
    public void show(int location, UIView.UIViewListener uiViewListener) {
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (uiViewListener != null)
            uiViewListener.onFailed();
    }

    @Override
    public void close() {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.close();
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

    @Override
    public void onResume() {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Looks up both texts by resource name and appends the code in brackets, so code -5010100
     * gives the unexpected-error text followed by " [-5010100]". No dialog is shown if the
     * activity is finishing, and a missing resource is caught so the deep-link handler never
     * throws from here.
     */
    private void showAlertDialog(Activity activity, String errorCode)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_confirm"));
            message += " [" + errorCode + "]";

            builder.setMessage(message);
            builder.setPositiveButton(confirm, null);

            if(!activity.isFinishing()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every deep link needs a current activity; without one it returns silently, with no alert,
     * because the alert itself needs an activity. Each failing stage shows its own error code.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5010100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5010101");
            return;
        }

        switch (path) {
            case "/show": {
                String url = uri.getQueryParameter("url");
                final String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show url: " + url + ", callback: " + callback + ", close: " + close);

                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "url is null or empty.");
                    showAlertDialog(activity, "-5011002");
                    return;
                }

                // Stored before the dialog is posted, so getCallback returns it at once, even
                // before the dialog is on screen.
                callbackKit = callback;

                // The close deep link starts before the dialog is requested and does not depend on
                // whether the dialog later opens.
                if (!TextUtils.isEmpty(close)) {
                    Log.d(TAG, "start close deeplink.");
                    CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCloseUri(close));
                }

                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
                // This listener is not stored in savedListener, so a later /callback link does not
                // reach dialogs opened through this path.
                showDialog(activity, url, configuration, new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        Log.d(TAG, "onDeepLink CommonWebView Opened");
                    }

                    @Override
                    public void onClosed() {
                        Log.d(TAG, "onDeepLink CommonWebView Closed");

                        // The callback deep link fires only on close and only when the /show link
                        // carried a callback parameter.
                        if (!TextUtils.isEmpty(callback)) {
                            Log.d(TAG, "start callback deeplink.");
                            CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCallbackUri(callback));
                        }
                        callbackKit = null;
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onDeepLink CommonWebView Failed");
                    }

                    @Override
                    public void onRewarded() {
                        Log.d(TAG, "onDeepLink CommonWebView Rewarded");
                        // A rewarded deep link starts on every onRewarded event, whether or not a
                        // callback was given.
                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getRewardedUri());
                    }
                });
            }
            break;

            // Dismisses the held dialog without checking isShowing, and clears the stored callback
            // even if no dialog exists.
            case "/close": {
                if (commonWebViewDialog != null) {
                    commonWebViewDialog.dismiss();
                }
                callbackKit = null;
            }
            break;

            // Calls the stored wrapper's onClosed, which clears savedListener and callbackKit and
            // informs the caller; the dialog itself is left as it is.
            case "/callback": {
                if (savedListener != null) {
                    savedListener.onClosed();
                }
            }
            break;

            default: {
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5010102");
            }
            break;
        }
    }

    public String getCallback()
    {
        return callbackKit;
    }

    /**
     * Same as the three-argument show with a default-built configuration.
     */
    public static void show(String url, final UIView.UIViewListener uiViewListener) {
        String parameter = "Parameters\n" + "url : " + url + "\n" + "listener : " + uiViewListener;
        Log.APICalled("void CommonWebView.show()", parameter);
        Log.d(TAG, parameter);
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
        show(url, configuration, uiViewListener);
    }

    public static void show(String url, CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        String parameter = "Parameters\n" + "url : " + url + "\n" + "configuration : " + configuration + "\n" + "listener : " + uiViewListener;
        Log.APICalled("void CommonWebView.show()", parameter);
        Log.d(TAG, parameter);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        }
        else {
            // Today is an eight-digit year-month-day string in the default locale. The page is
            // skipped only when the stored string for this URL equals today's exactly; any earlier
            // or later stored value lets it show.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String today = dateFormat.format(new Date());
            String doNotShowTillDate = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);

            if(doNotShowTillDate.equals(today)) {
                // A skipped page is reported as onClosed, not onFailed, so the caller sees an
                // ordinary closing.
                Log.i(TAG, "Not Show Today");
                if (uiViewListener != null)
                    uiViewListener.onClosed();
            }
            else {
                // Forwards each event to the caller, checking for null. Its onClosed first clears
                // the instance's stored listener and callback, so a second /callback after closing
                // does nothing.
                UIView.UIViewListener savedListener = new UIView.UIViewListener() {

                    @Override
                    public void onOpened() {
                        if (uiViewListener != null)
                            uiViewListener.onOpened();
                    }

                    @Override
                    public void onClosed() {
                        getInstance().savedListener = null;
                        getInstance().callbackKit = null;

                        if (uiViewListener != null)
                            uiViewListener.onClosed();
                    }

                    @Override
                    public void onFailed() {
                        if (uiViewListener != null)
                            uiViewListener.onFailed();
                    }

                    @Override
                    public void onRewarded() {
                        if (uiViewListener != null)
                            uiViewListener.onRewarded();
                    }
                };
                // Stored before the post, so a /callback deep link can reach this wrapper even
                // before the dialog appears.
                getInstance().savedListener = savedListener;

                getInstance().showDialog(activity, url, configuration, savedListener);
            }
        }
    }

    /**
     * Posts all dialog work to the main looper, so callers may use any thread. The showing check
     * runs inside the posted task; if two shows are posted in a row, the second one fails while
     * the first dialog is up.
     */
    private void showDialog(final Activity activity, final String url,
                            final CommonWebViewConfiguration configuration,
                            final UIView.UIViewListener uiViewListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable( ) {
            public void run() {
                if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
                    Log.w(TAG, "Dialog already showing");
                    if (uiViewListener != null)
                        uiViewListener.onFailed();
                    return;
                }
                // Material no-action-bar theme from API 21 onward, translucent no-title theme
                // below that.
                int themeId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Translucent_NoTitleBar;
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                // Cookies are set before the dialog is built, so the page load can send them.
                CookieHelper.setZalvovanCookies(activity, cookies);

                // Assigned even when the activity is finishing; in that case it is never shown and
                // the listener gets onFailed.
                getInstance().commonWebViewDialog = new CommonWebViewDialog(activity, themeId, url, configuration, uiViewListener);
                if (!activity.isFinishing()) {
                    // Showing the window while it cannot take focus and then clearing the flag is
                    // a common Android pattern that keeps the activity's immersive system-UI state
                    // from being reset when the dialog appears.
                    commonWebViewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    commonWebViewDialog.show();
                    commonWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    if (uiViewListener != null)
                        uiViewListener.onOpened();
                } else
                    if (uiViewListener != null)
                        uiViewListener.onFailed();
            }
        });
    }

    /**
     * Returns true at most once per version change, because a mismatch immediately saves the
     * current version and later calls then find the two equal.
     */
    boolean isNewVersion(Context context)
    {
        boolean retVal = false;
        String previousVersion = CommonWebViewDataManager.getVersion(context);
        String currentVersion = CommonWebView.VERSION;

        if(!previousVersion.equals(currentVersion)) {
            //버전 갱신
            CommonWebViewDataManager.setVersion(context, currentVersion);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Private, so the holder's static field is the only instance the shown code creates.
     */
    private CommonWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    public static CommonWebView getInstance() {
        return CommonWebViewHolder.instance;
    }

    @Override
    public void onCreatedSession() {
        // Sends the new-version log only on the first session after the stored version differs
        // from VERSION.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext()))
            CommonWebViewLog.sendNewVersion("CommonWebView", CommonWebView.VERSION, ConfigurationImpl.getInstance().getGameCode());
    }


    /**
     * Creates the instance lazily on the first getInstance call; the JVM runs class initialisation
     * only once.
     */
    private static class CommonWebViewHolder {
        static final CommonWebView instance = new CommonWebView();
    }
}
