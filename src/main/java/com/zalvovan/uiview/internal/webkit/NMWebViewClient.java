/*
 * Routes each link a page follows and relays page events to the controller.
 * shouldOverrideUrlLoading hands every URL to onPageLoading, which subclasses override to catch
 * their own links before falling back to it. intent: URLs start an activity; the rest go by
 * URLType.get to a deep link or, for http and https, stay in the web view. onPageStarted,
 * onReceivedError and onPageFinished share isError, so each page reports whether its main frame
 * failed.
 */
package com.zalvovan.uiview.internal.webkit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;

import java.net.URISyntaxException;

/**
 * The kit's WebViewClient: page events go to the controller, and links the page follows are routed by URLType
 * (web pages load in place; market, intent, app-event and other-kit links leave the web view; a link to another kit
 * carries close=<these contents> and callback=<the controller's callback kit>).
 */
public class NMWebViewClient extends WebViewClient {
    private static final String TAG = NMWebViewClient.class.getName();

    protected final BaseWebViewController controller;
    private boolean isError = false;

    public NMWebViewClient(BaseWebViewController controller) {
        this.controller = controller;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onPageLoading(view, url);
    }

    /** True when the link was handled here and the web view does not load it. */
    public boolean onPageLoading(WebView view, String url) {
        // A null URL is left to the web view.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // intent: URLs are checked before URLType, which would class them DEFAULT and pass them to
        // startDeepLink.
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            startIntent(view, url);
            return true;
        }
        switch (URLType.get(url, controller.getContentsName())) {
            case SHOW:
                WebViewDeepLinkUtil.startDeepLink(controller.getActivity(), uri.getQueryParameter("url"));
                return true;
            case RUN:
                WebViewDeepLinkUtil.startRunDeepLink(controller.getActivity(), uri.getQueryParameter("gamecode"), () -> kotlin.Unit.INSTANCE);
                return true;
            case APP_EVENT:
                WebViewDeepLinkUtil.startDeepLink(controller.getActivity(), uri);
                // The page closes with RESULT_OK once the app-event link is handed on.
                controller.close(WebViewResult.RESULT_OK);
                return true;
            case MARKET:
                WebViewDeepLinkUtil.startDeepLink(controller.getActivity(), uri);
                return true;
            case OTHER_KIT:
                // e.g. nm<gameCode>://<host> becomes
                // nm<gameCode>://<host>?close=<contentsName>&callback=<callback kit name>.
                WebViewDeepLinkUtil.startDeepLink(controller.getActivity(), uri.buildUpon().appendQueryParameter("close", controller.getContentsName())
                        .appendQueryParameter("callback", controller.getCallbackKitName()).build());
                return true;
            default:
                String scheme = uri.getScheme();
                // Web pages load in place. Any other scheme, such as tel: or mailto:, goes to
                // startDeepLink, as does an SDK-scheme link with neither /show nor /run.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return false;
                WebViewDeepLinkUtil.startDeepLink(controller.getActivity(), uri);
                return true;
        }
    }

    private void startIntent(WebView view, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.w(TAG, "bad intent url: " + url);
            return;
        }
        try {
            controller.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app takes the intent, its browser_fallback_url extra, if present, loads in
            // this web view; a URL that does not parse is only logged.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null && view != null) view.loadUrl(fallback);
        }
    }

    /**
     * Both parts are compared ignoring case; path and query are not compared.
     */
    protected boolean isMatchedUrl(String url, String scheme, String host) {
        Uri uri = Uri.parse(url);
        return scheme.equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset for each new page so that an earlier failure does not mark it.
        isError = false;
        controller.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures count; a failed image or script leaves the page good.
        if (request.isForMainFrame()) isError = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The flag is copied to NMWebView.isError before the controller hears of the finish.
        if (view instanceof NMWebView) ((NMWebView) view).setError(isError);
        controller.onPageFinished(view, url, isError);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Only a WebViewController gets history updates; other controllers ignore them.
        if (controller instanceof WebViewController) ((WebViewController) controller).doUpdateVisitedHistory(view, url, isReload);
    }

    /** Kinds of links: DEFAULT (a web page), SHOW/RUN (nm<gameCode>://nmwebview or this contents' host, /show or /run), MARKET, APP_EVENT (app.event.manager) and OTHER_KIT (another host of the SDK scheme). */
    public enum URLType {
        DEFAULT, SHOW, RUN, MARKET, OTHER_KIT, APP_EVENT;

        public static URLType get(String url, String contentsName) {
            if (url == null) return DEFAULT;
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost();
            if ("market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(host)) return MARKET;
            if (!WebViewDeepLinkUtil.getSCHEME().equalsIgnoreCase(uri.getScheme())) return DEFAULT;
            if ("app.event.manager".equalsIgnoreCase(host)) return APP_EVENT;
            // e.g. with contentsName buylimit, nm<gameCode>://buylimit/show is SHOW while
            // nm<gameCode>://coupon is OTHER_KIT; a null contentsName matches no host here.
            if (!"nmwebview".equalsIgnoreCase(host) && !host.equalsIgnoreCase(contentsName)) return OTHER_KIT;
            if (WebViewDeepLinkUtil.matches(uri.getPath(), "show")) return SHOW;
            if (WebViewDeepLinkUtil.matches(uri.getPath(), "run")) return RUN;
            return DEFAULT;
        }
    }
}
