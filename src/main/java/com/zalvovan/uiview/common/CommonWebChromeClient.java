/*
 * Drives CommonWebViewLayout's chrome from WebView callbacks: page titles go to the title view,
 * load progress to the progress bar, and full-screen video into the layout's full-screen
 * container. setLayout swaps the layout these callbacks write to, so it must be set before pages
 * report. A page that opens a new window gets a throwaway WebView whose navigations load in the
 * original view.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.UIView;

/**
 * CommonWebView's chrome client: the title, the progress bar, full-screen video and window.open (loaded in the
 * same WebView).
 */
public class CommonWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private CommonWebViewLayout layout;
    private View customView;
    private CustomViewCallback customViewCallback;

    public CommonWebChromeClient(Activity activity, CommonWebViewLayout layout, UIView.UIViewListener listener) {
        this.activity = activity;
        this.layout = layout;
    }

    public void setLayout(CommonWebViewLayout layout) {
        this.layout = layout;
    }

    public void setTitleText(String title) {
        if (layout.getTitleTextView() == null) return;
        // Only short titles are shown: an empty title, a URL-like one (containing "://") or one
        // over 50 characters clears the text, so a page titled with its own address shows nothing.
        boolean plain = !TextUtils.isEmpty(title) && !title.contains("://") && title.length() <= 50;
        layout.getTitleTextView().setText(plain ? title : "");
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (layout.getProgressBar() != null) layout.getProgressBar().setProgress(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request, or a layout without a full-screen
        // container, is refused at once by reporting the view hidden.
        if (customView != null || layout.getFullScreenView() == null) {
            callback.onCustomViewHidden();
            return;
        }
        layout.getFullScreenView().addView(view);
        layout.getFullScreenView().setVisibility(View.VISIBLE);
        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) return;
        if (layout.getFullScreenView() != null) {
            layout.getFullScreenView().removeView(customView);
            layout.getFullScreenView().setVisibility(View.GONE);
        }
        customViewCallback.onCustomViewHidden();
        customView = null;
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup never loads anything itself: its first navigation is sent to the opening view
        // and cancelled.
        WebView popup = new WebView(activity);
        popup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
