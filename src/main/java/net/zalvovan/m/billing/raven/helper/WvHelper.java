/*
 * Wraps a WebView for a web store page. init installs a page client that forwards page start, page
 * finish and main-frame errors to a WvHelperListener and drives an optional progress dialog.
 * purchaseWithGetData builds and loads the page URL, and execJavaScript calls back into the page.
 * init should run before loading, since the dialog and the listener are only wired there.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;

/** The WebView of a web store page: loads it with GET parameters, reports page events and runs page scripts. */
public class WvHelper extends WebView {
    /**
     * Created only when init asks for it and null otherwise, which is why every dialog call checks
     * it.
     */
    private ProgressDialog dialog;

    public WvHelper(Context c) {
        super(c);
    }

    /** clearCache drops cached pages first; showDialog shows a spinner until the page has loaded. */
    public void init(Activity activity, final WvHelperListener listener, boolean clearCache, boolean showDialog) {
        getSettings().setDomStorageEnabled(true);
        if (clearCache) clearCache(true);
        if (showDialog) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The isShowing check keeps a second page start from showing the dialog twice.
                if (dialog != null && !dialog.isShowing()) dialog.show();
                listener.onInitialize(new WvHelperListener.WvHelperResponse(0, "started"), url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog();
                listener.onPaymentFinish(new WvHelperListener.WvHelperResponse(0, "finished"), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from images, scripts and other subresources are ignored; only a failed
                // page closes the dialog and is reported.
                if (!request.isForMainFrame()) return;
                dismissDialog();
                listener.onPaymentError(new WvHelperListener.WvHelperResponse(error.getErrorCode(), String.valueOf(error.getDescription())), request.getUrl().toString());
            }
        });
    }

    public void enableJavascriptInterface(Object bridge, String name) {
        // JavaScript stays off unless this is called; the bridge becomes visible to the page under
        // the given name.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, name);
    }

    public void purchaseWithGetData(String url, Map<String, String> params) {
        Uri.Builder b = Uri.parse(url).buildUpon();
        // Uri.Builder encodes each key and value, e.g. tid "a b" adds tid=a%20b.
        for (Map.Entry<String, String> e : params.entrySet()) b.appendQueryParameter(e.getKey(), e.getValue());
        loadUrl(b.build().toString());
    }

    /** Calls the page's function with string arguments, e.g. responsePay("SDK.PS","tid"). */
    public void execJavaScript(String function, String... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        // JSONObject.quote makes each argument a quoted, escaped JS string, so "f" with a and b"c
        // gives f("a","b\"c"). The script's result is discarded.
        for (int i = 0; i < args.length; i++) js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        evaluateJavascript(js.append(')').toString(), null);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
