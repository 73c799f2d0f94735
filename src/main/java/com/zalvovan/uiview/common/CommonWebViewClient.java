/*
 * Updates CommonWebViewLayout as pages load and routes links that are not web pages. onPageStarted
 * and onPageFinished toggle the progress bar, the stop and refresh buttons and the history
 * buttons, while onReceivedError sets a flag that onPageFinished uses to show the error view
 * instead of the page. Links with the SDK scheme go to kit deep links or to onWebViewCommand; any
 * other non-web scheme is handed to the system as an intent.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.DialogUtility;

import java.net.URISyntaxException;

/**
 * CommonWebView's page client: progress, history buttons and the error view, and the links a page sends to the SDK
 * (nm<gameCode>://nmwebview/show|run|reward, app.event.manager, other kits, intent: and market:).
 */
public class CommonWebViewClient extends WebViewClient {
    private static final String TAG = CommonWebViewClient.class.getName();
    private final Activity activity;
    private final CommonWebViewConfiguration configuration;
    private final UIView.UIViewListener listener;
    private CommonWebViewLayout layout;
    /**
     * Set by onReceivedError during a load, cleared when the next load starts, and read once that
     * load finishes.
     */
    private boolean isError;

    public CommonWebViewClient(Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration, UIView.UIViewListener listener) {
        this.activity = activity;
        this.layout = layout;
        this.configuration = configuration;
        this.listener = listener;
    }

    public void setLayout(CommonWebViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        isError = false;
        // A null configuration counts as the progress bar being enabled.
        if (layout.getProgressBar() != null && (configuration == null || configuration.isUseProgressBar())) {
            layout.getProgressBar().setProgress(0);
            layout.getProgressBar().setVisibility(View.VISIBLE);
        }
        setHistoryButtons(view);
        setVisible(layout.getStopButton(), true);
        setVisible(layout.getRefreshButton(), false);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (layout.getProgressBar() != null) layout.getProgressBar().setVisibility(View.GONE);
        setVisible(layout.getErrorView(), isError);
        setVisible(layout.getWebViewFrameLayout(), !isError);
        setHistoryButtons(view);
        setVisible(layout.getStopButton(), false);
        setVisible(layout.getRefreshButton(), true);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError: " + errorCode + " " + failingUrl);
        isError = true;
    }

    private static void setVisible(View v, boolean visible) {
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setHistoryButtons(WebView view) {
        // The floating back button appears only when configured and no controller bar is used, and
        // then only while there is history to go back to.
        if (configuration != null && configuration.isUseFloatingBackButton() && !configuration.isUseControllerBar()) {
            setVisible(layout.getFloatingBackButton(), view.canGoBack());
        }
        if (layout.getBackPressedButton() != null) layout.getBackPressedButton().setEnabled(view.canGoBack());
        if (layout.getForwardButton() != null) layout.getForwardButton().setEnabled(view.canGoForward());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // No scheme, or http or https: returning false lets the WebView load the page itself.
        if (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return false;
        }
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            String host = uri.getHost() == null ? "" : uri.getHost();
            if (host.equalsIgnoreCase("nmwebview")) {
                onWebViewCommand(view, uri);
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                // After handing an event-manager link over, CommonWebView closes.
                CommonWebView.getInstance().close();
            } else {
                // Links to other kits carry close=commonwebview so the target kit closes this
                // view, plus a callback kit, which is commonwebview when none is stored.
                String callback = CommonWebView.getInstance().getCallback();
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.appendCloseAndCallback(uri,
                        TextUtils.isEmpty(callback) ? CommonWebViewDeepLinkManager.HOST : callback));
            }
            return true;
        }
        try {
            // intent: URLs are parsed into their own intent; any other scheme, such as market:,
            // becomes a plain view intent.
            Intent intent = scheme.equalsIgnoreCase("intent") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, uri);
            // Marking the intent browsable and clearing its component keeps a page from naming a
            // specific app component, so only activities that accept browsable links match.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.w(TAG, "cannot open " + url + ": " + e);
        }
        // True even when no app can open the link, so the WebView never tries to load the scheme
        // itself.
        return true;
    }

    private void onWebViewCommand(WebView view, Uri uri) {
        // A missing path becomes "null" and falls to the default branch.
        switch (String.valueOf(uri.getPath())) {
            case "/show":
                String url = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(url)) CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(url));
                break;
            case "/run":
                String gameCode = uri.getQueryParameter("gamecode");
                if (!TextUtils.isEmpty(gameCode)) {
                    DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), gameCode, 0, null);
                }
                break;
            case "/reward":
                if (listener != null) listener.onRewarded();
                String callback = uri.getQueryParameter("callback");
                // The callback must be a dotted JavaScript name such as game.onReward, which is
                // then called with no arguments; anything else is ignored.
                if (callback != null && callback.matches("[A-Za-z_$][\\w$.]*")) view.loadUrl("javascript:" + callback + "()");
                break;
            default:
                Log.w(TAG, "undefined path: " + uri);
        }
    }
}
