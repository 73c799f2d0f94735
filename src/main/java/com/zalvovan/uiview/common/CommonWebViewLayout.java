/*
 * Sets up a web view dialog's screen from views the dialog has already inflated. Each init step
 * finds its views by resource name through the dialog, attaches click listeners that drive the
 * shared WebView (back, forward, reload, stop, open in browser, share), and sets visibility and
 * colors from the optional configuration. The constructor runs all steps in one pass, and only
 * when a dialog is given. When dim is on, keyboard mode saves each container's margins into the
 * view's tag, zeroes the vertical ones and hides the surrounding chrome; the reverse call restores
 * the margins from that tag. Static helpers add display cutout insets to margins and save or
 * restore margins on any view.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.common.view.BorderRelativeLayout;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewLayout {
    private static final String TAG = CommonWebViewLayout.class.getName();

    /**
     * Used only to read string resources for the error and not-show-today texts; view ids are
     * looked up through the activity's application context instead. When null, those texts stay as
     * inflated.
     */
    private Context resourceContext;
    private Activity activity;
    private CommonWebViewDialog dialog;
    private WebView webView;
    private FrameLayout webViewFrameLayout;
    private CommonWebViewConfiguration configuration;

    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    private RelativeLayout notShowToday;
    private Button closeButton;
    private Button floatingBackButton;
    /**
     * Container around the controller bar; keyboard mode hides and shows it as a whole.
     */
    private View bottomLayout;
    private LinearLayout controllerLayout;
    private ImageButton browserButton;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton shareButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private View errorView;

    /**
     * Set by initTitleBar and initStroke respectively and read by setKeyboardMode.
     * dimmedAreaLayout stays null unless the configuration enables dim.
     */
    public FrameLayout safeAreaLayout;
    public BorderRelativeLayout dimmedAreaLayout;

    /**
     * Caller-supplied view that initWebView moves into the nm_common_webview_Frame container; may
     * be null.
     */
    private FrameLayout fullScreenView;

    /**
     * With a null dialog no lookup runs, so every view field stays null and each getter except
     * getWebView and getFullScreenView returns null.
     */
    public CommonWebViewLayout(Activity activity, Context resourceContext, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, CommonWebViewConfiguration configuration) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        if (dialog != null) {
            initLayout();
        }
    }

    /**
     * Each step handles its own missing views by logging and returning, so a missing view skips
     * only the rest of that step and the later steps still run.
     */
    public void initLayout() {
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    private void initCloseButton() {
        closeButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (null == closeButton) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    private void initTitleBar() {
        safeAreaLayout = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_safe_area"));
        // If the safe area is missing, the method stops before the title bar lookup, leaving
        // titlebarLayout and titleTextView null and the bar's visibility as inflated.
        if (null == safeAreaLayout) {
            Log.w(TAG, "nm_common_webview_safe_area is not found. nm_common_webview.xml is modified?");
            return;
        }

        titlebarLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (null == titlebarLayout) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }

        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
        if (null == titleTextView) {
            Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            return;
        }

        // A null configuration counts as no title bar, so the bar is hidden.
        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    private void initStroke() {
        // A null configuration or an empty configured string falls back to the default color text.
        String strStrokeColor = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strStrokeColor)) {
            strStrokeColor = "#FFCC00";
        }

        // Fallback used when parseColor rejects the string, such as an unknown name or malformed
        // hex. It equals what the default text parses to, because a six-digit #RRGGBB string gets
        // full alpha, giving 0xFFFFCC00.
        int strokeColor = 0xFFFFCC00;

        try {
            strokeColor = Color.parseColor(strStrokeColor);
        } catch (IllegalArgumentException ignored) {}

        Context applicationContext = activity.getApplicationContext();

        View view;

        // The stroke under the title bar is colored only when the title bar is shown. If its view
        // is missing, the return also skips the dim border below.
        if (configuration != null && configuration.isUseTitleBar()) {
            view = dialog.findViewById(Utils.getViewId(applicationContext, "nm_common_webview_title_stroke_view"));
            if (view == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            view.setBackgroundColor(strokeColor);
        }

        // dimmedAreaLayout is assigned only here, so with dim off it stays null; setKeyboardMode
        // acts only when dim is on.
        if (configuration != null && configuration.isUseDim()) {
            dimmedAreaLayout = (BorderRelativeLayout) dialog.findViewById(Utils.getViewId(applicationContext, "nm_common_webview_dimmed_area"));
            if (null == dimmedAreaLayout) {
                Log.w(TAG, "nm_common_webview_dimmed_area is not found. nm_common_webview.xml is modified?");
                return;
            }

            dimmedAreaLayout.setBorderColor(strokeColor);
        }
    }

    private void initFloatingBack() {
        floatingBackButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if (null == floatingBackButton) {
            Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");

                // canGoBack guards the first page, where there is no history to go back to.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // A null configuration leaves the button's margin and visibility as inflated.
        if (configuration != null) {
            if (configuration.isUseNotShowToday()) {
                // The bottom margin is replaced, not added to, with 6 dp converted to pixels by
                // Utils.dpToPixel. The button's layout params must be MarginLayoutParams for this
                // cast.
                MarginLayoutParams params = (MarginLayoutParams) floatingBackButton.getLayoutParams();
                params.bottomMargin = Utils.dpToPixel(6.0f, activity.getApplicationContext());
                floatingBackButton.setLayoutParams(params);
            }

            // Visibility is decided from the history at setup time only. This method never hides
            // the button, so with no back history it keeps its inflated visibility.
            if (configuration.isUseFloatingBackButton()) {
                if (webView != null && webView.canGoBack()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initController() {
        bottomLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_bottom"));
        // The lookups run in a fixed order, and any missing view returns at once. That leaves
        // every later button null and without a listener, and skips the configuration block at the
        // end, so the controller keeps its inflated visibility.
        if (null == bottomLayout) {
            Log.w(TAG, "nm_common_webview_bottom is not found. nm_common_webview.xml is modified?");
            return;
        }

        controllerLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if (null == controllerLayout) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

        backPressedButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
        if (null == backPressedButton) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }

        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");

                if (null != webView && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
        if (null == forwardButton) {
            Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");

                if (null != webView && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        refreshButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
        if (null == refreshButton) {
            Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Reload and stop swap places: starting a reload shows stop instead of refresh, and the
        // stop listener swaps them back. The null checks matter because stopButton is assigned
        // after this listener is set and stays null if its lookup fails.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");

                if (null != webView) {
                    webView.reload();

                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }

                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        stopButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
        if (null == stopButton) {
            Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");

                if (null != webView) {
                    webView.stopLoading();

                    if (stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }

                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        browserButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
        if (null == browserButton) {
            Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Opens the page currently shown, taken from webView.getUrl() rather than from the dialog,
        // in another app through ACTION_VIEW. An empty or null URL does nothing, and if no app can
        // handle the intent the exception is only printed.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");

                if (null != webView) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        shareButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
        if (null == shareButton) {
            Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");

                if (null != webView) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Sends the current URL as plain text. The intent is started directly
                            // rather than through a chooser; if no app handles ACTION_SEND the
                            // exception is only printed.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Reached only when every controller view was found, so none of the buttons below is null.
        if (configuration != null && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);

            // Back, forward, browser and share are enabled or disabled rather than hidden, so they
            // keep their place in the bar.
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            // Both branches show stop and hide refresh at the start; the flag decides only whether
            // the pair is enabled. With refresh off, for example, both stay disabled, so neither
            // swap listener receives clicks.
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if (null == progressBar) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

        // This class only hides the bar; getProgressBar exposes it to callers.
        progressBar.setVisibility(View.GONE);
    }

    private void initNotShowToday() {
        notShowToday = (RelativeLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if (null == notShowToday) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Container visibility is set before the child lookups, so it is correct even if the
        // checkbox or label is missing.
        if( configuration != null && configuration.isUseNotShowToday() ) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
        if ( null == notShowTodayCheckBox ){
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return ;
        }
        // The checked state is never read: any click saves and closes. The saved JSON has "date"
        // as today in the yyyyMMdd pattern (year, month, day as eight digits, in the default
        // locale and time zone) and "url" from dialog.getUrl(). The guard tests the web view's
        // current URL, while the stored URL comes from the dialog. With no web view or an empty
        // page URL nothing is saved, but the dialog still closes.
        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject transaction = new JSONObject();
                    try {
                        transaction.put("date", today);
                        transaction.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                }

                dialog.close();
            }
        });

        notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
        if( null == notShowTodayTextView ) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return ;
        }
        // The label text comes from resourceContext when a non-empty string is found there;
        // otherwise the inflated text stays.
        if (null != this.resourceContext) {
            try {
                String notShowTodayText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_common_webview_not_show_today"));
                if (!TextUtils.isEmpty(notShowTodayText)) {
                    notShowTodayTextView.setText(notShowTodayText);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        // Tapping the label does exactly what tapping the checkbox does.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject transaction = new JSONObject();
                    try {
                        transaction.put("date", today);
                        transaction.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                }

                dialog.close();
            }
        });
    }

    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
        if (null == errorView) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        // The error view must be a ViewGroup. When it has at least two children and the second, at
        // index 1, is a TextView, that child gets the network error text; otherwise the layout
        // text is kept.
        if (((ViewGroup) errorView).getChildCount() >= 2 ) {
            View v = ((ViewGroup) errorView).getChildAt(1);
            if( (v != null) && (v instanceof TextView) ) {
                if (null != this.resourceContext) {
                    try {
                        String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(errorText)) {
                            ((TextView) v).setText(errorText);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping anywhere on the error view retries by reloading the current page.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "errorView click");

                if (null != webView) {
                    webView.reload();
                }
            }
        });
    }

    private void initWebView() {
        webViewFrameLayout = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
        if (null == webViewFrameLayout) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        // A View can have only one parent, and addView throws if it already has one, so the web
        // view is detached first. The cast assumes its old parent is a FrameLayout.
        if (webView != null) {

            if ( null != webView.getParent()) {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }

            // Index 0 puts the web view first in the frame's child order, so the frame's other
            // children draw over it.
            webViewFrameLayout.addView(webView, 0);
        }

        // When the web view container is missing, the return above also leaves the full screen
        // view unattached.
        FrameLayout frameLayout = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if (null == frameLayout) {
            Log.w(TAG, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
            return;
        }

        if( null != fullScreenView) {
            if (null != fullScreenView.getParent()) {
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
            }
            // Added last, so it draws above the frame's other children.
            frameLayout.addView(fullScreenView);
        }
    }

    /**
     * This method only has an effect when dim is used. Passing true hides the chrome and zeroes
     * the vertical margins so the keyboard has room. Passing false puts back the margins saved by
     * the first true call before it.
     */
    public void setKeyboardMode(boolean use) {

        if (configuration != null && configuration.isUseDim()) {
            int visibility = use ? View.GONE : View.VISIBLE;

            if (use) {
                // The margin must be saved before it is zeroed. Calling with true twice in a row
                // keeps the copy saved first, until a restore.
                if (!(safeAreaLayout.getTag() instanceof MarginLayoutParams)) saveMargin(safeAreaLayout);

                // Assumes safeAreaLayout was found in initTitleBar. Only the vertical margins
                // change: saved top 40 and bottom 20 become 0 and 0, and a false call puts back 40
                // and 20.
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) safeAreaLayout.getLayoutParams();
                marginLayoutParams.topMargin = 0;
                marginLayoutParams.bottomMargin = 0;

                safeAreaLayout.setLayoutParams(marginLayoutParams);
            } else {
                // Restoring does nothing if no margin was saved, so a false call before any true
                // call leaves the margins as they are. It also clears the tag, so the next true
                // call saves again.
                restoreMargin(safeAreaLayout);
            }

            if (use) {
                if (dimmedAreaLayout != null) {
                    if (!(dimmedAreaLayout.getTag() instanceof MarginLayoutParams)) saveMargin(dimmedAreaLayout);

                    MarginLayoutParams marginLayoutParams = (MarginLayoutParams) dimmedAreaLayout.getLayoutParams();
                    marginLayoutParams.topMargin = 0;
                    marginLayoutParams.bottomMargin = 0;

                    dimmedAreaLayout.setLayoutParams(marginLayoutParams);
                }
            } else {
                // restoreMargin accepts a null dimmedAreaLayout by logging and returning.
                restoreMargin(dimmedAreaLayout);
            }

            // Leaving keyboard mode shows the title bar again only if the configuration asks for
            // it, the same rule initTitleBar applies.
            if (titlebarLayout != null) {
                if (use) {
                    visibility = View.GONE;
                } else {
                    visibility = View.GONE;
                    if (configuration != null && configuration.isUseTitleBar()) {
                        visibility = View.VISIBLE;
                    }
                }

                titlebarLayout.setVisibility(visibility);
            }

            // Unlike the title bar, the close button and bottom area are made visible on restore
            // without checking the configuration.
            if (closeButton != null) {
                if (use) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }

                closeButton.setVisibility(visibility);
            }

            if (bottomLayout != null) {
                if (use) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }

                bottomLayout.setVisibility(visibility);
            }

            // The top and bottom borders are hidden in keyboard mode and shown again on restore;
            // the side borders are left alone.
            if (dimmedAreaLayout != null) {
                dimmedAreaLayout.setBorderVisible(Gravity.TOP, !use);
                dimmedAreaLayout.setBorderVisible(Gravity.BOTTOM, !use);
            }
        } else {
            Log.v(TAG, "configuration == null or not use dim");
        }
    }

    //============================================================================================
    // DisplayCutout Margin
    //============================================================================================

    public static void addCutoutMargin(View view, DisplayCutout cutout, int... gravities) {
        // Any null argument makes this a no-op; an empty gravities array adds zero to every side.
        if (view == null || cutout == null || gravities == null) {
            return;
        }

        // Slots in the order left, top, right, bottom; a slot no gravity selects stays 0 and adds
        // nothing.
        int margin[] = new int[4];

        // Only the exact LEFT, TOP, RIGHT and BOTTOM constants match, so combined or relative
        // values such as START fall through. Repeating a gravity rewrites the same slot, so its
        // inset is added once. For example, TOP, TOP and BOTTOM with insets of 80 top and 0 bottom
        // add 80 to the top margin only.
        for (int i = 0; i < gravities.length; i++) {
            switch (gravities[i]) {
                case Gravity.LEFT:
                    margin[0] = cutout.getSafeInsetLeft();
                    break;
                case Gravity.TOP:
                    margin[1] = cutout.getSafeInsetTop();
                    break;
                case Gravity.RIGHT:
                    margin[2] = cutout.getSafeInsetRight();
                    break;
                case Gravity.BOTTOM:
                    margin[3] = cutout.getSafeInsetBottom();
                    break;
            }
        }

        addMargin(view, margin[0], margin[1], margin[2], margin[3]);
    }

    public static void addMargin(View view, int left, int top, int right, int bottom) {
        if (view == null) {
            return;
        }

        // The view's layout params must be MarginLayoutParams, or the cast fails. Values add to
        // the current margins, so calling twice doubles the change; a left margin of 16 plus 8
        // gives 24.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

        params.leftMargin += left;
        params.topMargin += top;
        params.rightMargin += right;
        params.bottomMargin += bottom;

        // Setting the params back makes the view lay out again with the new margins.
        view.setLayoutParams(params);
    }

    public static void saveMargin(View view) {
        if (view == null) {
            Log.w(TAG, "view == null");
            return;
        }

        if (!(view.getLayoutParams() instanceof MarginLayoutParams)) {
            Log.w(TAG, "this view can't use margin");
            return;
        }

        // Stores a copy, so later edits to the live params do not change the saved margins. It
        // replaces whatever tag the view already carried.
        view.setTag(new MarginLayoutParams((MarginLayoutParams) view.getLayoutParams()));
    }

    private static MarginLayoutParams getSavedMargin(View view) {
        if (view == null) {
            Log.w(TAG, "view == null");
            return null;
        }

        // A tag of any other type, or no tag, counts as not saved.
        if (view.getTag() instanceof MarginLayoutParams == false) {
            Log.w(TAG, "margin not saved");
            return null;
        }

        return (MarginLayoutParams) view.getTag();
    }

    public static void restoreMargin(View view) {
        if (view == null) {
            Log.w(TAG, "view == null");
            return;
        }

        MarginLayoutParams savedMargin = getSavedMargin(view);
        if (savedMargin == null) {
            return;
        }

        // Only the four margins are copied back; width, height and the other fields of the saved
        // copy are ignored.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

        params.setMargins(savedMargin.leftMargin, savedMargin.topMargin, savedMargin.rightMargin, savedMargin.bottomMargin);

        view.setLayoutParams(params);
        // Clearing the tag marks the saved copy as used, which lets setKeyboardMode save fresh
        // margins on its next true call.
        view.setTag(null);
    }

    /**
     * The view getters return null for any view whose lookup failed or never ran.
     */
    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() { return webViewFrameLayout; }

    public FrameLayout getFullScreenView(){ return fullScreenView; }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getErrorView() {
        return errorView;
    }

    public RelativeLayout getNotShowToday() {
        return notShowToday;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
