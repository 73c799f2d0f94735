/*
 * Builds its layout in code: a JavaScript-enabled web view fills a frame, with a Close button over
 * its top-right corner, and then the given URL loads. Links in the game's own scheme are kept from
 * loading. Only the sent link sets the flag that getIsSendReview returns, so closing by button
 * leaves it false.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalvovan.Configuration;

/**
 * The opinion page (GMC2 reviewUrl/reply/<gameCode>/99) in a web dialog. The page reports a sent review by loading
 * nm<gameCode>://customersupport/sent; the Close button closes it without one.
 */
public class ReviewDialog extends Dialog {
    private final String reviewUrl;
    private boolean isSendReview = false;

    public ReviewDialog(Activity activity, int theme, String reviewUrl) {
        super(activity, theme);
        this.reviewUrl = reviewUrl;
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Any other scheme, such as https, returns false so the web view loads it itself.
                // The scheme comparison ignores case.
                if (!("nm" + Configuration.getGameCode()).equalsIgnoreCase(uri.getScheme())) return false;
                if ("customersupport".equals(uri.getHost()) && "/sent".equals(uri.getPath())) {
                    isSendReview = true;
                    // The flag is set before dismiss, so it already holds for anything run when
                    // the dialog is dismissed.
                    dismiss();
                }
                // Every game-scheme link is consumed, so other hosts or paths in that scheme load
                // nothing and do nothing.
                return true;
            }
        });
        root.addView(webView);
        Button close = new Button(getContext());
        close.setText("Close");
        close.setOnClickListener(v -> dismiss());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        webView.loadUrl(reviewUrl);
    }
}
