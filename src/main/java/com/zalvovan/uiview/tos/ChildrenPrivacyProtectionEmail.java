/*
 * Hosts a web page in a full-screen dialog and turns custom-scheme links loaded by that page into
 * native actions, reported through a listener. onCreate configures the WebView with JavaScript,
 * DOM storage and an extended user agent, installs both clients, loads the URL and starts watching
 * layout for the soft keyboard. Link navigation, and script pop-ups where multiple windows are
 * enabled, pass through checkUrlLoading, which either consumes a URL and returns true or lets the
 * WebView load it. The isError flag is shared by the client callbacks: cleared when a load starts,
 * set on an error, and read when a page finishes to show or hide the tap-to-reload error view.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildrenPrivacyProtectionEmail extends Dialog {
    private static final String TAG = ChildrenPrivacyProtectionEmail.class.getName();

    private Activity activity;
    private Listener listener;
    private String  url;
    /**
     * Random UUID without dashes, upper-cased, giving 32 hex characters; created once per dialog
     * and sent with every /purchase deep link it starts.
     */
    private String  trackingId;

    private boolean isError = false;

    private View errorView;

    private TextView titleTextView;

    public ChildrenPrivacyProtectionEmail(Activity activity, String url, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);

        this.activity = activity;
        this.url = url;
        this.listener = listener;

        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Keeps isError in step with each load and sends every navigation through checkUrlLoading
     * before the WebView follows it.
     */
    private class CoppaWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            // A new load clears the flag so an earlier failure does not keep the error view
            // showing.
            isError = false;

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            isError = false;

            // Returning true stops the WebView from loading the URL; a URL checkUrlLoading does
            // not claim falls back to the default decision.
            return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            // Shows or hides the error view from the isError value left by this load.
            setErrorView();

            super.onPageFinished(view, url);
        }
    }

    private class CoppaWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // Without a live activity no dialog can be shown, so the script's alert is cancelled
            // at once and still reported as handled, keeping the WebView from showing its own.
            if(activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }

            if(activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }

            // Both OK and a back or outside cancel complete the JsResult, so the page's script is
            // not left waiting.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create();
            alertDialog.show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            if(activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
                return true;
            }

            if(activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }

            // Cancel and dismissal both count as a false answer to the page's confirm().
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create();
            alertDialog.show();

            return true;
        }

        @Override
        public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            WebView newWebView = new WebView(activity);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if(currentWebView != null) {
                        if (!checkUrlLoading(currentWebView, url)) {
                            currentWebView.loadUrl(url);
                        }
                    }
                    if(view != null) {
                        view.stopLoading();
                    }
                }
            });
            if(resultMsg != null) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if(transport != null) {
                    transport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);

            if (titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }

            String result = !TextUtils.isEmpty(title)
                    && !title.contains("://")
                    && title.length() <= 50 ? title : "";

            titleTextView.setText(result);
        }
    }

    /**
     * Registers a layout listener that, in landscape only, gives the screen to the WebView while
     * the soft keyboard is up and restores the top and bottom bars when it goes away.
     */
    private void calculateSize(final Window window, final View topView, final View bottomView, final WebView webView) {
        if (window == null) {
            return;
        }

        final View decorView = window.getDecorView();

        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver == null) {
            Log.e(TAG, "decordView is null");
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // In portrait nothing is changed, so bars and WebView keep whatever state the last
                // landscape layout left them in.
                if (activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    Log.e(TAG, "Orientation  : " + activity.getResources().getConfiguration().orientation);
                    return;
                }

                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                int rootViewHeight = decorView.getRootView().getHeight();
                // The keyboard's height is read as the part of the root view below the visible
                // display frame.
                int keypadHeight = rootViewHeight - rect.bottom;
                // More than 15% of the root height counts as a keyboard: with a 1000-pixel root
                // and a visible bottom at 600, 400 > 150, so both bars are hidden and the WebView
                // is set to 400 pixels high.
                if (keypadHeight > rootViewHeight * 0.15) { // keypad is on...
                    Log.e(TAG, "Keypad ON : " + webView.getLayoutParams().height);

                    // Each change is made only when the value differs, so a listener run that
                    // finds the state already right requests no new layout.
                    if (View.GONE != topView.getVisibility()) {
                        topView.setVisibility(View.GONE);
                    }

                    if (View.GONE != bottomView.getVisibility()) {
                        bottomView.setVisibility(View.GONE);
                    }

                    if (keypadHeight != webView.getLayoutParams().height) {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keypadHeight));
                    }

                } else { // keypad off...
                    Log.e(TAG, "Keypad OFF : " + webView.getLayoutParams().height);

                    if (View.VISIBLE != topView.getVisibility()) {
                        topView.setVisibility(View.VISIBLE);
                    }

                    if (View.VISIBLE != bottomView.getVisibility()) {
                        bottomView.setVisibility(View.VISIBLE);
                    }

                    if (ViewGroup.LayoutParams.WRAP_CONTENT != webView.getLayoutParams().height) {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        };

        // A ViewTreeObserver that is no longer alive throws IllegalStateException; the keyboard
        // handling is then simply not installed.
        try {
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_email"));

        final View topView = this.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_top"));
        final View bottomView = this.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_bottom"));

        this.titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_title"));

        final WebView webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_web_view"));
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Lets scripts open windows without a user gesture; such windows are caught in
        // onCreateWindow where multiple windows are supported.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        }
        else {
            webSettings.setSupportMultipleWindows(false);
        }
        
        String commonWebViewVersion = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // Keeps the WebView's default user agent and appends a CommonWebView token with the
        // version read from TosDataManager, plus a fixed TermsOfService token.
        String uaString = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " TermsOfService/2.0.0.4200.9";
        Log.i(TAG, "UserAgent: " + uaString);
        webSettings.setUserAgentString(uaString);

        webSettings.setDomStorageEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new CoppaWebViewClient());
        webView.setWebChromeClient(new CoppaWebChromeClient());

        webView.loadUrl(url);

        calculateSize(window, topView, bottomView, webView);

        this.errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_error_layout"));
        // Tapping the error view reloads the page; onPageStarted clears isError and onPageFinished
        // hides the view again if the reload succeeds.
        this.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    @Override
    public void dismiss() {
        // Clearing the activity makes later alert or confirm calls from the page cancel instead of
        // opening a dialog.
        activity = null;

        super.dismiss();
    }

    private void setErrorView() {
        if (errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        if (isError) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the URL was consumed here and the WebView must not load it. Returns false
     * for empty or scheme-less URLs and any scheme not handled below, such as http.
     */
    private boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Intent intent = null;

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Links in the deep-link scheme are always consumed, even when host or path is missing or
        // the path is unknown.
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // nmwebview links name a native action in their path; each case reads its own query
            // parameters and returns early, still consumed, when a required one is empty.
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                String callback;
                switch (path) {
                    case "/show":
                        String fullUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + fullUrl);
                        if (TextUtils.isEmpty(fullUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }
                        // /show hands the URL from the url parameter to the deep-link manager.
                        TosDeepLinkManager.startDeepLink(Uri.parse(fullUrl));
                        break;
                    case "/run":
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        // /run passes the gamecode parameter, with the session's gameInfoUrl, to a
                        // run-or-install prompt.
                        DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), gameCode, 0, null);
                        break;
                    case "/purchase":
                        String productCode = uri.getQueryParameter("productCode");

                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        // The purchase URI carries this dialog's trackingId, so all purchases
                        // started from one dialog share it.
                        TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getPurchaseUri(trackingId, productCode));
                        break;
                    case "/reward":
                        // /reward notifies the listener first, then calls back into the page only
                        // if callback is a plain dotted name; callback=app.done runs app.done().
                        if (listener != null) {
                            listener.onRewarded();
                        }

                        callback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(callback) && isFunctionName(callback)) {
                            view.loadUrl("javascript:" + callback + "()");
                        }
                        break;
                    case "/paste":
                        callback = uri.getQueryParameter("callback");

                        // /paste calls the page only when both the clipboard text and a valid
                        // callback name exist; clipboard text abc with callback=onPaste runs
                        // onPaste("abc").
                        String clipText = Utils.getClipData(activity);
                        Log.v("clipData", clipText);

                        if (TextUtils.isEmpty(callback) || TextUtils.isEmpty(clipText)) {
                            Log.w(TAG, "clipData is null or empty");
                            break;
                        }

                        if (!isFunctionName(callback)) {
                            Log.w(TAG, "callback is not a function name");
                            break;
                        }

                        // clipboard text is passed as an escaped string literal
                        view.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipText) + ")");
                        break;
                    case "/sendlog":
                        String logId = uri.getQueryParameter("logId");
                        String logDetailId = uri.getQueryParameter("logDetailId");
                        String logDes = uri.getQueryParameter("logDes");
                        try {
                            // /sendlog needs numeric logId and logDetailId and a JSON object in
                            // logDes; a missing or malformed value ends in one of the caught
                            // exceptions, which goes to the listener instead of being thrown.
                            TosLog.send(Integer.parseInt(logId), Integer.parseInt(logDetailId), Utils.toMap(new JSONObject(logDes)));
                        } catch (NumberFormatException | JSONException | NullPointerException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                        break;
                    case "/coppa":
                        // /coppa reports a missing status with one error code, a non-numeric one
                        // as a caught exception, and any number other than 4 with another code;
                        // this method does not dismiss in any of these cases.
                        String status = uri.getQueryParameter("status");

                        if (TextUtils.isEmpty(status)) {
                            Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty");
                            if (listener != null) {
                                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005);
                            }
                            return true;
                        }
                        try {
                            int intStatus = Integer.parseInt(status);
                            // 4: child and agreed
                            if (intStatus == 4) {
                                if (listener != null) {
                                    listener.onClosed();
                                }
                            } else {
                                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed");
                                if (listener != null) {
                                    listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                        break;
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                // app.event.manager links are forwarded whole, then the listener is told the
                // dialog is closing and the dialog dismisses itself.
                TosDeepLinkManager.startDeepLink(uri);
                if (listener != null) {
                    listener.onClosed();
                }
                dismiss();
            } else {
                // Any other host in this scheme is forwarded with a close marker and a callback,
                // using the TermsOfService callback when one is set and the manager's HOST
                // otherwise.
                Uri closeUri = TosDeepLinkManager.appendClose(url);
                String callback = TermsOfService.getInstance().getCallback();
                TosDeepLinkManager.startDeepLink(TosDeepLinkManager.appendCallback(closeUri.toString(), TextUtils.isEmpty(callback) ? TosDeepLinkManager.HOST : callback));
            }
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            try {
                // intent: URLs become an Intent limited to browsable activities, with any explicit
                // component and selector removed before it is started.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                // A malformed intent URL is only logged; the link is still consumed.
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                if (intent != null) {
                    // If nothing can handle the intent, the page's browser_fallback_url is loaded
                    // in this WebView; failing that, a store page for the intent's package is
                    // opened through a market: URL. If neither applies, the link is still
                    // consumed.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException noMarket) {
                                noMarket.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                // market: links open whatever app handles them; with none installed the failure is
                // only logged and the link is still consumed.
                intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    private static boolean isFunctionName(String callback) {
        // Accepts identifiers joined by dots, each starting with a letter, _ or $; app.onPaste
        // passes, while alert(1) or a.b() fail on the parentheses.
        return callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    /**
     * Callbacks raised by the page's links: close, reward, and diagnostics carrying either a
     * message with an error code or a caught exception.
     */
    public interface Listener {
        void onClosed();
        void onRewarded();
        void onReportPlatformLog(String message, int errorCode);
        void onReportHandledException(Exception exception);
    }
}
