/*
 * Hosts a WebView in a dialog shown over an Activity, building its views through
 * CommonWebViewLayout and attaching page and chrome clients that share that layout. The
 * constructor records the activity's system UI visibility and window flags. The immersive-mode
 * helpers reuse them for the NONE mode and restore them on dismiss. On Android P and later, an
 * insets listener debounces display cutout data and stores the safe insets and bounding rects in
 * fields. It then adjusts margins and passes a JSON description to the page's setCutout function
 * when the page defines one. A global layout listener infers keyboard visibility and toggles
 * immersive mode and the layout's keyboard mode; webView and webViewLayout stay null until
 * onCreate runs initViews.
 */
package com.zalvovan.uiview.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own keyboard listener: onCreate passes this instance to
 * setOnKeyboardStateListener, so onKeyboardVisibilityChanged below receives each detected change.
 */
public class CommonWebViewDialog extends Dialog implements OnKeyboardVisibilityChangeListener {
    private static final String TAG = CommonWebViewDialog.class.getName();
    private String url;
    private Activity activity;
    /**
     * Context carrying the default locale, set by modifyResourcesLocale and handed to every
     * CommonWebViewLayout this dialog builds.
     */
    private Context resourceContext;
    private WebView webView;
    /**
     * Black container, hidden at first and shared with the layout; while it is visible,
     * onBackPressed asks the chrome client to hide the custom view instead of navigating.
     */
    private FrameLayout fullScreenView;
    private CommonWebChromeClient webChromeClient;
    private CommonWebViewClient webViewClient;
    private CommonWebViewLayout webViewLayout;

    //window option
    private CommonWebViewConfiguration configuration;
    /**
     * Snapshot of the activity's decor view visibility and window flags taken at construction;
     * used as the NONE-mode immersive values and to restore the activity window in dismiss.
     */
    private int activitySystemUiVisibility;
    private int activityWindowFlags;

    private UIView.UIViewListener uiViewListener;

    // save window insets
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    private boolean savedDisplayCutout = false;
    /**
     * Bounding rects from the last pass, minus any that fall inside a nonzero top or bottom safe
     * inset.
     */
    private List<Rect> savedBoundingRect;
    /**
     * Configuration orientation constant captured when the insets were saved and sent to the page
     * as "rotation".
     */
    private int savedOrientation;
    /**
     * Gate for the insets listener: true at start and after onConfigurationChanged, set false
     * after one debounced pass, so later insets callbacks are ignored until the next configuration
     * change.
     */
    private boolean isEnabledApplyWindowInsets = true;

    /**
     * Latest keyboard state; onWindowFocusChanged skips re-entering immersive mode while it is
     * true, and onConfigurationChanged reapplies it to the rebuilt layout.
     */
    private boolean isKeyboardShowing = false;
    /**
     * Created lazily by setImmersiveModeActivatedWithDebouncing on first use.
     */
    private Handler immersiveModeHandler;

    /**
     * Sentinel returned by the configuration getters when neither NONE nor USE applies;
     * setImmersiveMode then leaves the window untouched.
     */
    private static final int KEEP_CURRENT_IMMERSIVE_MODE = -1;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, theme); // Create dialog
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;
        // Both snapshots are taken before setImmersiveModeActivated below changes the activity
        // window, so they hold the activity's own state.
        this.activitySystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        this.activityWindowFlags = activity.getWindow().getAttributes().flags;

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to happen before any content is set, which is why it runs here
            // rather than after setContentView in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            // Lets the dialog content resize for the soft keyboard that isKeyboardShowing later
            // measures.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Applies the configured immersive mode to the dialog and the activity right away.
            setImmersiveModeActivated(true);
        }

        Log.d(TAG, "CommonWebViewDialog params" +
                "\nurl : " + url +
                "\nactivity : " + activity +
                "\nshowViewListener : " + uiViewListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // initViews creates webView, so it must precede the keyboard listener setup and loadUrl;
        // setOnKeyboardStateListener itself returns early when window is null.
        initViews();
        setOnKeyboardStateListener(window, this);

        // Load the given URL in the web view
        if (configuration != null && !configuration.isUseLocalData()) {
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Chooses the dimmed or plain layout by name, resolved at runtime through Utils.getLayoutId,
     * and creates the WebView and clients once per dialog.
     */
    private void initViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        webView = new WebView(activity);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Multiple-window support is turned on only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // User Agent
        String userAgent = webSettings.getUserAgentString();
        // Appends a fixed token to the platform user agent so pages can tell they run inside this
        // WebView.
        userAgent += " CommonWebView/1.4.4.4007.2";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins text zoom at 100 percent on newer API levels.
            webSettings.setTextZoom(100);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Must run before CommonWebViewLayout is built, because it sets resourceContext, which the
        // layout constructor receives.
        modifyResourcesLocale();
        // Registered here so the insets callback is in place before the WebView is attached to the
        // window.
        setOnApplyWindowInsetsListener();

        fullScreenView = new FrameLayout(activity);
        fullScreenView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);
        // Page-finished hook resends stored cutout data so each newly loaded page gets it, then
        // copies the page title into the title view before the base handling runs.
        webViewClient = new CommonWebViewClient(activity, webViewLayout, configuration, uiViewListener) {
            @Override
            public void onPageFinished(WebView view, String url) {
                checkWindowInsets();

                if (webChromeClient != null) {
                    webChromeClient.setTitleText(view.getTitle());
                }

                super.onPageFinished(view, url);
            }
        };
        webChromeClient = new CommonWebChromeClient(activity, webViewLayout, uiViewListener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Regaining focus re-applies immersive mode, except while the keyboard is up; in dim mode the
     * keyboard path turns immersive mode off on purpose.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || isKeyboardShowing) {
            return;
        }
        setImmersiveModeActivated(true);
    }

    /**
     * Dialog has no resume or pause callbacks, so the host must forward its lifecycle through this
     * method and onPause to the WebView.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    /**
     * Not a Dialog override: the host calls it on rotation. It rebuilds the content view and
     * layout, reopens the insets gate so the next insets callback recomputes margins, and
     * reapplies keyboard mode to the new layout.
     */
    public void onConfigurationChanged() {
        changeViews();
        isEnabledApplyWindowInsets = true;
        if (webViewLayout != null) {
            webViewLayout.setKeyboardMode(isKeyboardShowing);
        }
    }

    /**
     * Resends cached cutout data only on API P or later, outside dim mode, when the captured
     * activity visibility has LAYOUT_FULLSCREEN, and after at least one insets pass has saved
     * values.
     */
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (configuration != null && configuration.isUseDim()) {
            Log.d(TAG, "checkWindowInsets : useDim true");
            return;
        }
        // FullScreenMode Check
        boolean useFullScreenMode = ((activitySystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        if (!useFullScreenMode) {
            Log.d(TAG, "checkWindowInsets : not FullScreenMode");
            return;
        }

        if (savedDisplayCutout) {
            callJSCutout();
        } else {
            Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Log.d(TAG, "setOnApplyWindowInsetsListener");
        webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Insets often arrive in bursts during layout, so only the last one within 100 ms is
            // processed.
            private static final int DEBOUNCING_DELAY = 100;// ms

            // The no-argument Handler binds to the calling thread's looper; initViews runs from
            // onCreate on the UI thread, so the runnable can touch views.
            final Handler handler = new Handler();
            @Override
            public WindowInsets onApplyWindowInsets(final View view, WindowInsets insets) {
                // FullScreenMode Check
                boolean useFullScreenMode = ((activitySystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
                if (!useFullScreenMode) {
                    Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                    return insets;
                }

                if (insets == null) {
                    Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                    return insets;
                }

                final DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout == null) {
                    Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                    return insets;
                }

                // Once a pass has completed, further insets are ignored until
                // onConfigurationChanged sets the gate again.
                if (!isEnabledApplyWindowInsets) {
                    Log.d(TAG, "onApplyWindowInsets : !isEnabledApplyWindowInsets");
                    return insets;
                }

                // Cancels any pending pass, so the runnable that finally runs uses the cutout
                // captured from the latest callback.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int safeInsetTop = displayCutout.getSafeInsetTop();
                        int safeInsetBottom = displayCutout.getSafeInsetBottom();
                        int safeInsetLeft = displayCutout.getSafeInsetLeft();
                        int safeInsetRight = displayCutout.getSafeInsetRight();
                        Log.d(TAG, "safeInsets(original): "
                                + safeInsetLeft + ", "
                                + safeInsetTop + ", "
                                + safeInsetRight + ", "
                                + safeInsetBottom);

                        if (webViewLayout != null) {
                            // Dim mode subtracts the margins the views already have and clamps at
                            // zero: safeInsetLeft 80 with leftMargin 30 adds 50, while leftMargin
                            // 100 adds 0.
                            if (configuration != null && configuration.isUseDim()) {
                                // use dimmed layout
                                ViewGroup.MarginLayoutParams dimmedAreaLayoutMargin = (ViewGroup.MarginLayoutParams) webViewLayout.dimmedAreaLayout.getLayoutParams();
                                int insetLeft = Math.max(safeInsetLeft - dimmedAreaLayoutMargin.leftMargin, 0);
                                int insetBottom = Math.max(safeInsetBottom - dimmedAreaLayoutMargin.bottomMargin, 0);

                                // close btn
                                ViewGroup.MarginLayoutParams closeBtnLayoutMargin = (ViewGroup.MarginLayoutParams) webViewLayout.getCloseButton().getLayoutParams();
                                int insetTop = Math.max(safeInsetTop - closeBtnLayoutMargin.topMargin, 0);
                                int insetRight = Math.max(safeInsetRight - closeBtnLayoutMargin.rightMargin, 0);
                                CommonWebViewLayout.addMargin(webViewLayout.safeAreaLayout, insetLeft, insetTop, insetRight, insetBottom);
                            } else {
                                // Non-dim mode lets addCutoutMargin offset each view on the listed
                                // sides; optional views are adjusted only when the configuration
                                // enables them.
                                CommonWebViewLayout.addCutoutMargin(webViewLayout.safeAreaLayout, displayCutout, Gravity.TOP, Gravity.BOTTOM);
                                CommonWebViewLayout.addCutoutMargin(webViewLayout.getCloseButton(), displayCutout, Gravity.RIGHT);
                                if (configuration.isUseTitleBar()) {
                                    CommonWebViewLayout.addCutoutMargin(webViewLayout.getTitleTextView(), displayCutout, Gravity.LEFT, Gravity.RIGHT);
                                }
                                if (configuration.isUseFloatingBackButton()) {
                                    CommonWebViewLayout.addCutoutMargin(webViewLayout.getFloatingBackButton(), displayCutout, Gravity.LEFT);
                                }
                                if (configuration.isUseNotShowToday()) {
                                    CommonWebViewLayout.addCutoutMargin(webViewLayout.getNotShowToday(), displayCutout, Gravity.LEFT);
                                }
                                LinearLayout controllerLayout = webViewLayout.getControllerLayout();
                                if (configuration.isUseControllerBar() && controllerLayout != null) {
                                    // The controller bar is padded horizontally by the raw left
                                    // and right insets instead of getting margins.
                                    controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
                                }
                            }
                        }

                        // save
                        savedSafeInsetTop = safeInsetTop;
                        savedSafeInsetBottom = safeInsetBottom;
                        savedSafeInsetLeft = safeInsetLeft;
                        savedSafeInsetRight = safeInsetRight;
                        savedDisplayCutout = true;

                        // A fresh list each pass, so rects from an earlier orientation never
                        // linger.
                        savedBoundingRect = new ArrayList<>();
                        List<Rect> rectList = displayCutout.getBoundingRects();
                        if (rectList != null && rectList.size() > 0) {
                            // getRealMetrics requires API 17
                            DisplayMetrics realMetrics = new DisplayMetrics();
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            display.getRealMetrics(realMetrics);

                            for (Rect rect : rectList) {
                                // skip bound rect out of safe inset
                                // Some device return top(left,right) bounding rect, 
                                // if there is a safe inset on the top(left,right)
                                if (safeInsetTop != 0 && safeInsetTop >= rect.bottom) {
                                    Log.d(TAG, "skip top bounding rect");
                                    continue;
                                }
                                // Some device return bottom bounding rect, 
                                // if there is a safe inset on the bottom
                                if (safeInsetBottom != 0 && (realMetrics.heightPixels - safeInsetBottom) <= rect.top) {
                                    Log.d(TAG, "skip bottom bounding rect");
                                    continue;
                                }

                                savedBoundingRect.add(rect);
                            }
                        }
                        savedOrientation = activity.getResources().getConfiguration().orientation;
                        // Sends the new values to the page, then closes the gate so this pass is
                        // not repeated.
                        callJSCutout();
                        isEnabledApplyWindowInsets = false;// reset
                    }
                }, DEBOUNCING_DELAY);
                return insets;
            }
        });
    }

    /**
     * Works in two asynchronous steps: it first asks whether setCutout is defined, then calls it
     * with the JSON inline as an object literal. The webView check is repeated inside the callback
     * because dismiss may have nulled it meanwhile.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (webView != null) {
                webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns a JSON-encoded result, so a defined function
                        // arrives as the quoted string "\"function\"", and an undefined one fails
                        // this comparison.
                        if (TextUtils.isEmpty(value) || !value.equalsIgnoreCase("\"function\"")) {
                            Log.d(TAG, "not defined Cutout function");
                            return;
                        }
                        if (webView != null) {
                            webView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                        }
                    }
                });
            }
        }
    }

    /** covert pixel to density independent pixel */
    private int pixelToDp(int pixel) {
        // Divides by the system density and truncates toward zero: 84 px at density 2.625 gives
        // 32, and 85 px also gives 32.
        return (int) (pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds rotation as a string, margin as "0px R 0px L" with only the right and left insets
     * filled in, and area as one "top right bottom left" string per saved rect, each number passed
     * through pixelToDp and written with a px suffix.
     */
    private String getJsonString() {
        // ex) {"rotation" : "0", "margin" : "24px 0px 24px 0px", "area" : ["0px 60px 0px 60px", ...];
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rotation", String.valueOf(savedOrientation));
            jsonObject.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px");
            JSONArray jsonArray = new JSONArray();
            if (savedBoundingRect != null && savedBoundingRect.size() > 0) {
                for (Rect rect : savedBoundingRect) {
                    jsonArray.put(pixelToDp(rect.top) + "px "
                            + pixelToDp(rect.right) + "px "
                            + pixelToDp(rect.bottom) + "px "
                            + pixelToDp(rect.left) + "px");
                }
            }
            jsonObject.put("area", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + jsonString);
        return jsonString;
    }

    /**
     * Change Portrait <-> Landscape mode
     */
    private void changeViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);

        if (webViewClient != null) {
            webViewClient.setLayout(webViewLayout);
        }
        if (webChromeClient != null) {
            webChromeClient.setLayout(webViewLayout);
        }
    }

    /**
     * Compares the default locale with the first locale in the application resources'
     * Configuration, writes the default into it when they differ, and updates the base context's
     * resources. It then sets resourceContext, which on API 25 and later is a configuration
     * context made from that Configuration.
     */
    private void modifyResourcesLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration config = activity.getApplicationContext().getResources().getConfiguration();
        if (config == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24
            LocaleList list = config.getLocales();
            if (list.size() > 0) {
                configLocale = list.get(0);
            }
        } else {
            configLocale = config.locale;
        }

        // A missing configuration locale becomes an empty name, which never equals a default
        // locale name, so the update below runs. For example, default ko_KR against en_US also
        // updates.
        String configLocaleName = (configLocale == null) ? "" : configLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configLocaleName);

        if (!defaultLocale.toString().equals(configLocaleName)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24
                LocaleList list = new LocaleList(defaultLocale);
                config.setLocales(list);
            } else {
                config.locale = defaultLocale;
            }

            activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { // 25
            resourceContext = activity.getBaseContext().createConfigurationContext(config);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling in priority order: first leave a visible custom full-screen view, then go
        // back in WebView history, and only then close the dialog.
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            if (webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    @Override
    public void dismiss() {
        // Loads a blank page so the old page stops, then nulls the references so pending async
        // callbacks such as callJSCutout see null. It restores the activity window from the
        // constructor snapshot; calling dismiss directly does not notify uiViewListener.
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        webView = null;
        fullScreenView = null;
        setImmersiveMode(activity.getWindow(), activitySystemUiVisibility, activityWindowFlags);
        super.dismiss();
    }

    /**
     * Notifies the listener before dismissing, so the listener runs while the dialog is still
     * showing.
     */
    public void close() {
        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }
        dismiss();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Registers a global layout listener on the decor view; the listener keeps its own last state,
     * starting at false, and reports only transitions. An IllegalStateException from the observer
     * is caught and printed, leaving keyboard tracking off.
     */
    private void setOnKeyboardStateListener(final Window window, final OnKeyboardVisibilityChangeListener onKeyboardVisibilityChangeListener) {
        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        final ViewTreeObserver viewTreeObserver = window.getDecorView().getViewTreeObserver();
        if (viewTreeObserver == null) {
            Log.e(TAG, "viewTreeObserver is null");
            return;
        }
        
        try {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean latestKeyboardState = false;
                @Override
                public void onGlobalLayout() {
                    final boolean keyboardShowing = isKeyboardShowing(window);
                    if (latestKeyboardState != keyboardShowing) {
                        onKeyboardVisibilityChangeListener.onKeyboardVisibilityChanged(keyboardShowing);
                    }
                    latestKeyboardState = keyboardShowing;
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the keyboard as showing when the gap between the root view height and the visible
     * frame's bottom exceeds 15 percent of the root height. Root 2400 with bottom 1500 gives 900 >
     * 360, so it is showing; bottom 2300 gives 100, so it is not.
     */
    private boolean isKeyboardShowing(Window window) {
        if (window == null) {
            return false;
        }

        final View parent = window.getDecorView();
        if (parent == null) {
            return false;
        }

        final Rect rect = new Rect();
        parent.getWindowVisibleDisplayFrame(rect);
        final int screenHeightWithoutSystemUI = rect.bottom;

        final View rootView = parent.getRootView();
        final int screenHeight = rootView.getHeight();

        final int keyboardHeight = Math.abs(screenHeight - screenHeightWithoutSystemUI);
        final int minKeyboardHeight = (int) (screenHeight * 0.15d);

        final boolean keyboardShowing = keyboardHeight > minKeyboardHeight;
        // The JSON object serves only the verbose log line below; a JSONException there is printed
        // and does not change the result.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("screenHeight", screenHeight);
            jsonObject.put("screenHeightWithoutSystemUI", screenHeightWithoutSystemUI);
            jsonObject.put("keyboardHeight", keyboardHeight);
            jsonObject.put("minKeyboardHeight", minKeyboardHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG, keyboardShowing + " : " + jsonObject.toString());
        return keyboardShowing;
    }

    @Override
    public void onKeyboardVisibilityChanged(final boolean showing) {
       if (showing) {
            Log.v(TAG, "Keyboard showing");
        } else {
            Log.v(TAG, "Keyboard not showing");
        }

        if ((configuration != null && configuration.isUseDim()) || !showing) {
            setImmersiveModeActivatedWithDebouncing(!showing);
        }
        isKeyboardShowing = showing;

        if (webViewLayout == null) {
            Log.w(TAG, "webViewLayout is null");
            return;
        }
        webViewLayout.setKeyboardMode(showing);
    }

    /**
     * Cancels any pending change so only the last request within 200 ms takes effect, which
     * absorbs rapid show and hide flips.
     */
    private void setImmersiveModeActivatedWithDebouncing(final boolean activated) {
        if (immersiveModeHandler == null) {
            immersiveModeHandler = new Handler();
        }
        immersiveModeHandler.removeCallbacksAndMessages(null);
        immersiveModeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setImmersiveModeActivated(activated);
            }
        }, 200);
    }

    /**
     * Activating applies the configuration-derived mode to the dialog and activity windows;
     * deactivating clears both, with a null activity window skipped by the helpers.
     */
    private void setImmersiveModeActivated(boolean activated) {
        Log.d(TAG, "setImmersiveMode : " + activated);
        Window window = this.getWindow();
        Window activityWindow = null;
        if (this.activity != null) {
            activityWindow = this.activity.getWindow();
        }
        if (activated) {
            setImmersiveMode(window);
            setImmersiveMode(activityWindow);
        } else {
            clearImmersiveMode(window);
            clearImmersiveMode(activityWindow);
        }
    }

    private void setImmersiveMode(Window window) {
        final int visibility = getSystemUiVisibilityFromConfiguration();
        final int flags = getWindowFlagsFromConfiguration();
        setImmersiveMode(window, visibility, flags);
    }

    /**
     * On KitKat and later only the visibility value is used; below that only the flags, through
     * setFlags(flags, flags), which sets the bits in flags and leaves all other bits as they are.
     * Either path stops on the sentinel.
     */
    private void setImmersiveMode(Window window, int visibility, int flags) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (visibility == KEEP_CURRENT_IMMERSIVE_MODE) {
                return;
            }
            final View decorView = window.getDecorView();
            // the decor view will be null when the window doesn't have contentView.
            if (decorView == null) {
                return;
            }
            window.getDecorView().setSystemUiVisibility(visibility);
        } else {
            if (flags == KEEP_CURRENT_IMMERSIVE_MODE) {
                return;
            }
            window.setFlags(flags, flags);
        }
    }

    /**
     * A null configuration counts as NONE, which returns the activity's captured visibility. USE
     * on KitKat and later returns the sticky immersive bundle; any other case returns the
     * sentinel.
     */
    private int getSystemUiVisibilityFromConfiguration() {
        final CommonWebViewConfiguration.ImmersiveMode immersiveMode;
        if (configuration == null) {
            immersiveMode = CommonWebViewConfiguration.ImmersiveMode.NONE;
        } else {
            immersiveMode = configuration.getUseImmersiveSticky();
        }
        if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.NONE) {
            return activitySystemUiVisibility;
        } else if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.USE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;       // hide status bar
            }
        }
        return KEEP_CURRENT_IMMERSIVE_MODE;
    }

    /**
     * Mirrors the visibility mapping for pre-KitKat windows: NONE gives the captured activity
     * flags, USE gives FLAG_FULLSCREEN, and anything else gives the sentinel.
     */
    private int getWindowFlagsFromConfiguration() {
        final CommonWebViewConfiguration.ImmersiveMode immersiveMode;
        if (configuration == null) {
            immersiveMode = CommonWebViewConfiguration.ImmersiveMode.NONE;
        } else {
            immersiveMode = configuration.getUseImmersiveSticky();
        }
        if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.NONE) {
            return activityWindowFlags;
        } else if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.USE) {
            return WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        return KEEP_CURRENT_IMMERSIVE_MODE;
    }

    /**
     * On KitKat and later it resets visibility to SYSTEM_UI_FLAG_VISIBLE, dropping every flag
     * including layout ones; below that it removes only FLAG_FULLSCREEN.
     */
    private void clearImmersiveMode(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = window.getDecorView();
            // the decor view will be null when the window doesn't have contentView.
            if (decorView == null) {
                return;
            }
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
