/*
 * Shows a coupon events web page in a dialog over the host activity, built around one WebView that
 * lives through layout re-inflation. The constructor stores the URLs, configuration and listener.
 * onCreate builds the WebView, inflates a layout, and loads couponUrl plus the events path unless
 * local data is configured. Each init method finds a freshly inflated widget, wires its listener
 * and applies configuration, then copies the previous widget's visibility and enabled state before
 * replacing the field. The two inner clients update the toolbar, progress, title and error view
 * from page events, and catch custom URL schemes for deep links, purchases, rewards and clipboard
 * input.
 */
package com.zalvovan.uiview.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponDialog extends Dialog {

    private static final String TAG = CouponDialog.class.getSimpleName();

    /**
     * Host activity. It is the context for the WebView, pop-up WebViews and alert dialogs, it
     * starts external intents, and its application context resolves layout and view ids by name.
     */
    private Activity activity;

    /**
     * Base address: onCreate appends the events path to it to load the page, and the
     * not-show-today record stores it unchanged.
     */
    private String couponUrl;
    /**
     * Passed unchanged to DialogUtility.showRunorInstallGame when a page asks to run a package.
     */
    private String gameInfoUrl;
    private CouponViewConfiguration configuration;
    /**
     * May be null; every onRewarded call checks it first.
     */
    private UIView.UIViewListener uiViewListener;

    /**
     * The host decor view's system UI flags, captured at construction on API 11 and up.
     * onWindowFocusChanged puts them back on this dialog's window when immersive mode is NONE.
     */
    private int systemUiVisibility;

    /**
     * Created in onCreate and moved between layouts by initWebView. dismiss destroys it and sets
     * it to null, so most handlers check for null before using it.
     */
    private WebView webView;
    private CouponWebViewClient couponWebViewClient;
    private CouponWebChromeClient couponWebChromeClient;
    /**
     * Black container for WebView custom views. It is created hidden and re-parented into
     * nm_coupon_frame on every layout. Its visibility tells onBackPressed whether a custom view is
     * showing.
     */
    private FrameLayout fullScreenView;

    /**
     * Path appended to couponUrl in onCreate to form the events page address.
     */
    public static final String couponUri = "/coupon/events";
    private final String couponLogsUri = "/coupon/logs";
    /**
     * Both casings are matched with contains, so a URL holding either substring anywhere counts as
     * a reward signal.
     */
    private final String REWARD_STRING_1 = "http://receiverewardok";
    private final String REWARD_STRING_2 = "http://receiveRewardOk";
    private final String ACTION_STRING = "action=";
    /**
     * A URL containing this marker anywhere is a request to run or install the package named by
     * the text after it.
     */
    public final static String RUN_URL = "run://";
    public final static String GOOGLE_MARKET_BASE_URL = "market://details?id=";

    /**
     * Widgets of the current layout. Each one is replaced when the layout is re-inflated, and the
     * new widget first takes the old one's visibility and enabled state.
     */
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private View errorView;
    private FrameLayout webViewFrame;
    private Button floatingBackButton;
    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private ProgressBar progressBar;

    /**
     * Assigned directly from lookup on each inflation; unlike the widgets above, no state is
     * carried over.
     */
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    /**
     * Random id made once per dialog and sent with purchase requests. A UUID string is 36
     * characters with four dashes, so removing the dashes leaves 32 hex characters. They are
     * uppercased with a fixed locale so the device language does not change the case mapping.
     */
    private String trackingId;

    /**
     * Window features must be requested before content is set, so the no-title feature,
     * transparent background and pan-on-keyboard mode are applied here rather than in onCreate.
     * Nothing is inflated or loaded until onCreate runs.
     */
    public CouponDialog(Activity activity, int theme, String url, String gameInfoUrl, CouponViewConfiguration configuration, UIView.UIViewListener showViewListener) {
        super(activity, theme);

        Window window = getWindow();

        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.couponUrl = url;
        this.gameInfoUrl = gameInfoUrl;
        this.configuration = configuration;
        this.uiViewListener = showViewListener;

        // getSystemUiVisibility exists only from API 11, so older devices leave the field at 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "CouponDialog params\nurl : " + url + "\ngameInfoUrl : " + gameInfoUrl
                + "\nactivity : " + activity + "\nshowViewListener : " + showViewListener);
    }

    /**
     * Order matters. createWebView must run before initViews, because initWebView attaches the
     * existing WebView to the new layout and initFloatingBack calls canGoBack on it. setFlags with
     * the same value as flag and mask turns hardware acceleration on without touching other window
     * flags. When local data is configured, no URL is loaded here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        createWebView();
        initViews();
        if(webView != null && !configuration.isUseLocalData()) {
            webView.loadUrl(couponUrl + couponUri);
        }
    }

    /**
     * Back is handled in three tiers. First it hides a showing custom view; otherwise it steps
     * back in WebView history; only when neither applies does it fall through to the default
     * Dialog handling.
     */
    @Override
    public void onBackPressed() {
        if(fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            couponWebChromeClient.onHideCustomView();
        } else {
            if(webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The WebView is destroyed after the window is dismissed, and the field is cleared so later
     * callbacks see null. fullScreenView is dropped too, so a later onBackPressed skips the
     * custom-view tier. The close button and both not-show-today controls end here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(webView != null){
            webView.destroy();
            webView = null;
        }
        fullScreenView = null;
    }

    /**
     * Takes no arguments, so it overrides no framework callback; the host must call it after a
     * configuration change. initViews re-inflates the layout, and each init method copies the old
     * widget's state onto the new one.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    /**
     * The flags are reapplied each time the dialog regains focus. NONE restores the activity's
     * captured flags. USE sets sticky immersive full screen, hiding the status and navigation
     * bars. Any other mode leaves the flags as they are.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {
            CouponViewConfiguration.ImmersiveMode immersiveMode = configuration.getUseImmersiveSticky();
            if(immersiveMode == CouponViewConfiguration.ImmersiveMode.NONE) {
                getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            } else if(immersiveMode == CouponViewConfiguration.ImmersiveMode.USE) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * The close button is required: a missing id throws Error instead of only logging, unlike the
     * optional widgets. It has no earlier state to copy.
     */
    private void initCloseButton() {
        Button closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_close"));
        if(closeButton == null) throw new Error("nm_coupon_view_close is not found. nm_coupon_view.xml is modified?");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dismiss();
            }
        });
    }

    /**
     * Visibility first follows isUseTitleBar. When an earlier bar exists, its visibility then
     * overrides that, so after re-inflation the runtime state wins over the configuration. The
     * title text is carried over the same way. If either view is missing, neither field is
     * updated.
     */
    private void initTitleBar() {
        LinearLayout newTitlebarLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_titlebar"));
        if(newTitlebarLayout == null) {
            Log.w(TAG, "nm_coupon_view_titlebar is not found. nm_coupon_view.xml is modified?");
        } else {
            TextView newTitleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_title"));
            if(newTitleTextView == null) {
                Log.w(TAG, "nm_coupon_view_title is not found. nm_coupon_view.xml is modified?");
            } else {
                if (configuration.isUseTitleBar()) {
                    newTitlebarLayout.setVisibility(View.VISIBLE);
                } else {
                    newTitlebarLayout.setVisibility(View.GONE);
                }
                if(titlebarLayout != null) {
                    newTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
                }
                titlebarLayout = newTitlebarLayout;

                if(titleTextView != null) {
                    newTitleTextView.setText(titleTextView.getText());
                }
                titleTextView = newTitleTextView;
            }
        }
    }

    /**
     * Paints the title-bar separator and, in dim mode, the border of the dimmed frame with the
     * configured color. An empty value, or one Color.parseColor rejects, falls back to the same
     * default. A missing title stroke view returns early, which also skips the dim border.
     */
    private void initStroke() {
        String strokeColor = configuration.getStrokeColor();
        if(TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }
        if(configuration.isUseTitleBar()) {
            View titleStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_title_stroke_view"));
            if (titleStrokeView == null) {
                Log.w(TAG, "nm_coupon_stroke_view is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                int color;
                try {
                    color = Color.parseColor(strokeColor);
                    titleStrokeView.setBackgroundColor(color);
                } catch (NumberFormatException e) {
                    color = Color.parseColor("#FFCC00");
                    titleStrokeView.setBackgroundColor(color);
                } catch (IllegalArgumentException e) {
                    color = Color.parseColor("#FFCC00");
                    titleStrokeView.setBackgroundColor(color);
                }
            }
        }

        if(configuration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_coupon_dimmed_stroke_view is not found. nm_coupon_view.xml is modified?");
            } else {
                int px = Utils.dpToPixel(6, getContext());

                // Expects the layout to give this view a GradientDrawable background; any other
                // type makes the cast throw ClassCastException. The stroke is changed on that
                // drawable in place.
                GradientDrawable drawable = (GradientDrawable) dimmedStrokeView.getBackground();

                int color;
                try {
                    color = Color.parseColor(strokeColor);
                    drawable.setStroke(px, color);
                } catch (NumberFormatException e) {
                    color = Color.parseColor("#FFCC00");
                    drawable.setStroke(px, color);
                } catch (IllegalArgumentException e) {
                    color = Color.parseColor("#FFCC00");
                    drawable.setStroke(px, color);
                }

            }
        }
    }

    /**
     * Tapping the error view reloads the current page. The next onPageFinished then shows or hides
     * the error view again, depending on whether an error was reported during that load.
     */
    private void initErrorView() {
        View newErrorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_error_layout"));
        if(newErrorView == null) {
            Log.w(TAG, "nm_coupon_error_layout is not found. nm_game_guide_view.xml is modified?");
        } else {
            newErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "errorView click");
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
            // keep the previous state after the layout is re-inflated
            if (errorView != null) {
                newErrorView.setVisibility(errorView.getVisibility());
                newErrorView.setEnabled(errorView.isEnabled());
            }
            errorView = newErrorView;
        }
    }

    /**
     * Re-parents the long-lived WebView into the new container at index 0, so it draws beneath any
     * siblings the layout declares. A View can have only one parent, so it must leave the old
     * frame first or addView throws IllegalStateException. fullScreenView is moved into
     * nm_coupon_frame the same way and sits on top of the content. A missing WebView container
     * throws Error.
     */
    private void initWebView() {
        FrameLayout newWebViewFrame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_webview"));
        if(newWebViewFrame == null) throw new Error("nm_coupon_webview is not found. nm_coupon_view.xml is modified?");
        if(webView != null) {
            if(webView.getParent() != null) {
                FrameLayout parent = (FrameLayout) webView.getParent();
                parent.removeView(webView);
            }
            newWebViewFrame.addView(webView, 0);
        }

        FrameLayout frame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_frame"));
        if(fullScreenView != null) {
            if(fullScreenView.getParent() != null) {
                FrameLayout parent = (FrameLayout) fullScreenView.getParent();
                parent.removeView(fullScreenView);
            }
            frame.addView(fullScreenView);
        }

        if(webViewFrame != null) {
            newWebViewFrame.setVisibility(webViewFrame.getVisibility());
            newWebViewFrame.setEnabled(webViewFrame.isEnabled());
        }
        webViewFrame = newWebViewFrame;
    }

    /**
     * Visibility is decided in steps, and the last one wins: canGoBack decides when the floating
     * button is enabled, then the previous button's state replaces that on re-inflation.
     */
    private void initFloatingBack() {
        Button newFloatingBackButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_floating_back"));
        if(newFloatingBackButton == null) {
            Log.w(TAG, "nm_coupon_floating_back is not found. nm_coupon_view.xml is modified?");
        } else {
            newFloatingBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : floatingBackButton");
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            // not dim mode && use not show today => bottom margin 16
            if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                // bottomMargin is in pixels, so this is 16 px whatever the screen density. It is
                // set only when the plain layout shows the not-show-today row.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newFloatingBackButton.getLayoutParams();
                params.bottomMargin = 16;
                newFloatingBackButton.setLayoutParams(params);
            }
            if (configuration.isUseFloatingBackButton()) {
                // Uses webView without a null check; this works because onCreate calls
                // createWebView before initViews.
                if (webView.canGoBack()) {
                    newFloatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    newFloatingBackButton.setVisibility(View.GONE);
                }
            }
            // keep the previous state after the layout is re-inflated
            if (floatingBackButton != null) {
                newFloatingBackButton.setVisibility(floatingBackButton.getVisibility());
                newFloatingBackButton.setEnabled(floatingBackButton.isEnabled());
            }
            floatingBackButton = newFloatingBackButton;
        }
    }

    /**
     * Looks up six buttons in order. A missing one logs and returns at once, before any field in
     * this method is updated. After all are found, configuration is applied, and then each widget
     * takes its predecessor's state.
     */
    private void initController() {
        LinearLayout newControllerLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_controller"));
        if(newControllerLayout == null) {
            Log.w(TAG, "nm_coupon_controller is not found. nm_coupon_view.xml is modified?");
        } else {
            ImageButton newBackPressedButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_backpressed"));
            if (newBackPressedButton == null) {
                Log.w(TAG, "nm_coupon_backpressed is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newBackPressedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : backPressedButton");
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });
            }

            ImageButton newForwardButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_forward"));
            if (newForwardButton == null) {
                Log.w(TAG, "nm_coupon_forward is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newForwardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : forwardButton");
                        if (webView != null && webView.canGoForward()) {
                            webView.goForward();
                        }
                    }
                });
            }

            ImageButton newRefreshButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_refresh"));
            if (newRefreshButton == null) {
                Log.w(TAG, "nm_coupon_refresh is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the refreshButton and stopButton fields, not the
                        // locals. Once this method finishes, those fields point at the current
                        // layout's buttons. Reload shows stop and stop shows refresh; page events
                        // reset the pair through setStop and setRefresh.
                        Log.d(TAG, "User Click : refreshButton");
                        if(webView != null) {
                            webView.reload();
                            refreshButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            ImageButton newStopButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_stop"));
            if (newStopButton == null) {
                Log.w(TAG, "nm_coupon_stop is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : stopButton");
                        if(webView != null) {
                            webView.stopLoading();
                            stopButton.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            ImageButton newBrowserButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_browser"));
            if (newBrowserButton == null) {
                Log.w(TAG, "nm_coupon_browser is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newBrowserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : browserButton");
                        if(webView != null) {
                            // Opens the current page in an external app through ACTION_VIEW. With
                            // an empty or null URL, nothing happens.
                            String currentUrl = webView.getUrl();
                            if(!TextUtils.isEmpty(currentUrl)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
            }

            ImageButton newShareButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_share"));
            if (newShareButton == null) {
                Log.w(TAG, "nm_coupon_share is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                newShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : shareButton");
                        if(webView != null) {
                            // Shares the current URL as plain text through ACTION_SEND.
                            String currentUrl = webView.getUrl();
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        }
                    }
                });
            }

            // Both refresh branches start with stop shown and refresh hidden; the configuration
            // only decides whether the pair can be pressed. Back, forward, browser and share are
            // enabled or disabled according to their own flags.
            if (configuration.isUseControllerBar()) {
                newControllerLayout.setVisibility(View.VISIBLE);
                if (configuration.getControllerBarConfiguration().isUseBack()) {
                    newBackPressedButton.setEnabled(true);
                } else {
                    newBackPressedButton.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseForward()) {
                    newForwardButton.setEnabled(true);
                } else {
                    newForwardButton.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    newStopButton.setVisibility(View.VISIBLE);
                    newRefreshButton.setVisibility(View.GONE);
                    newStopButton.setEnabled(true);
                    newRefreshButton.setEnabled(true);
                } else {
                    newStopButton.setVisibility(View.VISIBLE);
                    newRefreshButton.setVisibility(View.GONE);
                    newStopButton.setEnabled(false);
                    newRefreshButton.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                    newBrowserButton.setEnabled(true);
                } else {
                    newBrowserButton.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseShare()) {
                    newShareButton.setEnabled(true);
                } else {
                    newShareButton.setEnabled(false);
                }
            } else {
                newControllerLayout.setVisibility(View.GONE);
            }
            // Carry-over runs after configuration, so on re-inflation the runtime state replaces
            // the configured defaults. For example, a back button enabled by navigation stays
            // enabled.
            if (controllerLayout != null) {
                newControllerLayout.setVisibility(controllerLayout.getVisibility());
                newControllerLayout.setEnabled(controllerLayout.isEnabled());
            }
            controllerLayout = newControllerLayout;

            if (backButton != null) {
                newBackPressedButton.setVisibility(backButton.getVisibility());
                newBackPressedButton.setEnabled(backButton.isEnabled());
            }
            backButton = newBackPressedButton;

            if (forwardButton != null) {
                newForwardButton.setVisibility(forwardButton.getVisibility());
                newForwardButton.setEnabled(forwardButton.isEnabled());
            }
            forwardButton = newForwardButton;

            if (refreshButton != null) {
                newRefreshButton.setVisibility(refreshButton.getVisibility());
                newRefreshButton.setEnabled(refreshButton.isEnabled());
            }
            refreshButton = newRefreshButton;

            if (stopButton != null) {
                newStopButton.setVisibility(stopButton.getVisibility());
                newStopButton.setEnabled(stopButton.isEnabled());
            }
            stopButton = newStopButton;

            if (browserButton != null) {
                newBrowserButton.setVisibility(browserButton.getVisibility());
                newBrowserButton.setEnabled(browserButton.isEnabled());
            }
            browserButton = newBrowserButton;

            if (shareButton != null) {
                newShareButton.setVisibility(shareButton.getVisibility());
                newShareButton.setEnabled(shareButton.isEnabled());
            }
            shareButton = newShareButton;
        }
    }

    /**
     * Configuration sets visibility first; an earlier progress bar's state then overrides it on
     * re-inflation.
     */
    private void initProgressBar() {
        ProgressBar newProgressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_progressbar"));
        if(newProgressBar == null) {
            Log.w(TAG, "nm_coupon_view_progressbar is not found. nm_coupon_view.xml is modified?");
        } else {
            if (configuration.isUseProgressBar()) {
                newProgressBar.setVisibility(View.VISIBLE);
            } else {
                newProgressBar.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                newProgressBar.setVisibility(progressBar.getVisibility());
                newProgressBar.setEnabled(progressBar.isEnabled());
            }
            progressBar = newProgressBar;
        }
    }

    /**
     * The check box and its label do the same thing: with a non-empty couponUrl, they save today's
     * date and couponUrl through CouponDataManager. Either way the dialog then closes, so with an
     * empty couponUrl the dialog closes and nothing is saved.
     */
    private void initNotShowToday() {
        notShowToday = (RelativeLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_not_show_today"));
        if(notShowToday == null) {
            Log.w(TAG, "nm_coupon_not_show_today is not found. nm_coupon_view.xml is modified?");
        } else {
            if (configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            notShowTodayCheckBox = (CheckBox) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_checkbox"));
            if (notShowTodayCheckBox == null) {
                Log.w(TAG, "nm_coupon_checkbox is not found. nm_coupon_view.xml is modified?");
                return;
            } else {
                notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(couponUrl)) {
                            // Eight digits in the device's default time zone and locale: four for
                            // the year, then two each for month and day.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date systemDate = new Date();
                            String systemTime = dateFormat.format(systemDate);
                            JSONObject doNotShowToday = new JSONObject();
                            try {
                                doNotShowToday.put("date", systemTime);
                                doNotShowToday.put("url", couponUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday);
                            CouponDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                        }
                        dismiss();
                    }
                });
            }

            // The label repeats the check box action, so tapping the text records and closes the
            // dialog the same way.
            notShowTodayTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_textview"));
            if (notShowTodayTextView == null) {
                Log.w(TAG, "nm_coupon_textview is not found. nm_coupon_view.xml is modified?");
            } else {
                notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(couponUrl)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date systemDate = new Date();
                            String systemTime = dateFormat.format(systemDate);
                            JSONObject doNotShowToday = new JSONObject();
                            try {
                                doNotShowToday.put("date", systemTime);
                                doNotShowToday.put("url", couponUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday);
                            CouponDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                        }
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * Before Lollipop, multiple-window support is on, so window.open reaches onCreateWindow. From
     * Lollipop on it is off, and such requests load in this same WebView. Plugin state ON is set
     * along with JavaScript and automatic window opening.
     */
    private void createWebView() {
        webView = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setSupportMultipleWindows(true);
        } else {
            webView.getSettings().setSupportMultipleWindows(false);
        }
        // setTextZoom exists from API 14; fixing it at 100 keeps page text from following the
        // system font-size setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.getSettings().setTextZoom(100);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        couponWebViewClient = new CouponWebViewClient();
        couponWebChromeClient = new CouponWebChromeClient();
        webView.setWebViewClient(couponWebViewClient);
        webView.setWebChromeClient(couponWebChromeClient);

        // Created here, not inflated from a layout, so like the WebView it lives through
        // re-inflation and initWebView only moves it.
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(layoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Called from onCreate and onConfigurationChanged. setContentView replaces the whole view
     * tree, so each init method must find its widgets again. Only isUseDim picks the layout. The
     * close button and WebView container are required; the rest log when absent.
     */
    private void initViews() {
        if(configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_coupon_dimmed_view"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_coupon_view"));
        }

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

    /**
     * isError is cleared when a page or a navigation starts, set by onReceivedError, and read by
     * onPageFinished to choose between the page and the error view.
     */
    private class CouponWebViewClient extends WebViewClient {
        private boolean isError = false;

        public static final String COUPON_SCHEME = "coupon";
        public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
        public static final String DEEPLINK_PATH = "/deeplink";
        public static final String CLICK_HOST = "click";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            isError = false;
            setProgressBar(View.VISIBLE);
            setFloatingBack(view);
            setBackForward(view);
            setStop();

            // Below API 11 the reward check also runs when a page starts, with the same onRewarded
            // call and action= redirect as shouldOverrideUrlLoading. After a redirect it returns
            // without calling super.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if(url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
                    Log.d(TAG, "showViewListener. onRewarded");
                    if(uiViewListener != null) {
                        Log.d(TAG, "showViewListener. onRewarded");
                        uiViewListener.onRewarded();
                    }

                    int substart = url.indexOf(ACTION_STRING);
                    if(substart > -1) {
                        String next = url.substring(substart + ACTION_STRING.length());
                        Log.d("shouldOverrideUrlLoading - substring", next);
                        view.loadUrl(next);
                        return;
                    }
                }
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false;

            if(TextUtils.isEmpty(url)) {
                result = true;
                Log.e(TAG, "url is null");
            } else if(url.startsWith(COUPON_SCHEME + "://")) {
                result = true;
                Uri uri = Uri.parse(url);
                if (CLICK_HOST.equals(uri.getHost()) && DEEPLINK_PATH.equals(uri.getPath())) {
                    String deepLinkUrl = uri.getQueryParameter("url");
                    if (!TextUtils.isEmpty(deepLinkUrl)) {
                        Uri deepLinkUri = Uri.parse(deepLinkUrl);
                        CouponDeepLinkManager.startDeepLink(deepLinkUri);
                    } else {
                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }
            } else if(url.startsWith(COMMONWEBSHOP_SCHEME + "://")) {
                result = true;
                Uri uri = Uri.parse(url);
                if(CLICK_HOST.equals(uri.getHost())) {
                    CouponDialog.this.purchase(uri);
                }
            } else if (url.contains(RUN_URL)) {
                result = true;
                Log.d(TAG, "RUN WINDOW");
                String packageName = url.substring(url.indexOf(RUN_URL) + RUN_URL.length());
                DialogUtility.showRunorInstallGame(activity, gameInfoUrl, packageName, 0, null);
            } else if(url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
                Log.d(TAG, "showViewListener. onRewarded");
                if(uiViewListener != null) {
                	uiViewListener.onRewarded();
                }

                int substart = url.indexOf(ACTION_STRING);
                if(substart > -1) {
                    String next = url.substring(substart + ACTION_STRING.length());
                    Log.d("shouldOverrideUrlLoading - substring", next);
                    view.loadUrl(next);
                    result = true;
                }
            } else if(url.contains("couponInput") || url.contains("couponinput")) {
                result = true;
                // The clipboard text is read from the host activity through Utils.getClipData and
                // handed to the page's inputApply function.
                String clipData = Utils.getClipData(CouponDialog.this.activity);

                Log.v("clipData", clipData);
                if(!TextUtils.isEmpty(clipData)) {
                    // pass the clipboard text as a quoted JavaScript string literal
                    view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");
                } else {
                    Log.w(TAG, "clipData is null or empty");
                }
            }

            if(!result) {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        /**
         * Updates the title, hides the progress bar, picks the page or error view from isError,
         * refreshes the back, forward and floating-back states, and shows refresh in place of
         * stop.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);
            setTitle(view);
            setProgressBar(View.GONE);
            setErrorView(view);
            setFloatingBack(view);
            setBackForward(view);
            setRefresh();

            super.onPageFinished(view, url);
        }

        /**
         * On newer API levels, the default resource-error overload forwards main-frame errors to
         * this form, so sub-resource failures do not set isError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError : " + failingUrl);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Resets progress to 0 when showing and when hiding, so each load starts empty.
         * onProgressChanged moves it only while the bar is visible. Nothing happens when the
         * progress bar is configured off.
         */
        private void setProgressBar(int visibility) {
            if(configuration.isUseProgressBar() && progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(visibility);
            }
        }

        /**
         * The floating button is managed only while the controller bar is off; with the bar on,
         * setBackForward updates the bar's own back button instead.
         */
        private void setFloatingBack(WebView webView) {
            if(!configuration.isUseControllerBar() && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
                if (webView.canGoBack()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    floatingBackButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Buttons that configuration disabled are never switched on here; only the enabled ones
         * follow canGoBack and canGoForward.
         */
        private void setBackForward(WebView webView) {
            if(configuration.isUseControllerBar() && controllerLayout != null) {
                if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                    if (webView.canGoBack()) {
                        backButton.setEnabled(true);
                    } else {
                        backButton.setEnabled(false);
                    }
                }

                if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                    if (webView.canGoForward()) {
                        forwardButton.setEnabled(true);
                    } else {
                        forwardButton.setEnabled(false);
                    }
                }
            }
        }

        /**
         * Shows refresh once a page finishes. It needs the bar, refresh support and both buttons,
         * or it does nothing.
         */
        private void setRefresh() {
            if(configuration.isUseControllerBar() && controllerLayout != null && configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }

        /**
         * The mirror of setRefresh, used when a page starts loading: stop shows and refresh hides.
         */
        private void setStop() {
            if(configuration.isUseControllerBar() && controllerLayout != null && configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
        }

        /**
         * Needs the WebView, error view, title and container. If any is missing it only logs and
         * changes no visibility. On error the page, its container and the title hide, and the
         * error view shows.
         */
        private void setErrorView(WebView webView) {
            if(webView == null) {
                Log.w(TAG, "webView is null");
            } else {
                if (errorView == null) {
                    Log.w(TAG, "errorView is null");
                } else {
                    if(titleTextView == null) {
                        Log.w(TAG, "titleTextView is null");
                    } else {
                        if (webViewFrame == null) {
                            Log.w(TAG, "webViewFame is null");
                        } else {
                            if(isError) {
                                webViewFrame.setVisibility(View.GONE);
                                webView.setVisibility(View.GONE);
                                titleTextView.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            } else {
                                webViewFrame.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.VISIBLE);
                                titleTextView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        private void setTitle(WebView webView) {
            if (webView == null) {
                Log.w(TAG, "webView is null");
            } else {
                if (titleTextView == null) {
                    Log.w(TAG, "titleTextView is null");
                } else {
                    String titleText = getWebViewTitle(webView);
                    titleTextView.setText(titleText);
                }
            }
        }

        /**
         * Empty titles, titles containing '://', and titles longer than 50 characters become
         * empty, so a URL shown as a title is not displayed. For example, a 51-character title is
         * blanked and a 50-character one is kept.
         */
        private String getWebViewTitle(WebView webView) {
            String title = webView.getTitle();
            if(TextUtils.isEmpty(title)) {
                title = "";
            } else {
                if(title.contains("://") || title.length() > TITLE_MAX_LENGTH) {
                    title = "";
                }
            }
            return title;
        }

        private static final int TITLE_MAX_LENGTH = 50;
    }

    /**
     * customView and customViewCallback hold the single custom view allowed at a time; customView
     * is null when none is showing.
     */
    private class CouponWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        /**
         * Always returns true, so the WebView shows no dialog of its own and the JsResult must be
         * confirmed or cancelled here. With no activity, or one that is finishing, it cancels at
         * once instead of showing a dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if(activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
            } else if(activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                }).create();
                dialog.show();
            }
            return true;
        }

        /**
         * Like onJsAlert, but with a cancel button; OK confirms, while cancel, back or tapping
         * outside all cancel the JsResult.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if(activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
            } else if(activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                }).create().show();
            }
            return true;
        }

        /**
         * Moves the bar only while it is visible, so a hidden or disabled bar ignores progress.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * A second request while one is showing is refused by calling its callback's
         * onCustomViewHidden at once. Otherwise the view fills fullScreenView, which onBackPressed
         * and onHideCustomView later close.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");

            if(this.customView != null) {
                callback.onCustomViewHidden();
            } else {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
                this.customView = view;
                this.customViewCallback = callback;
            }
        }

        /**
         * The orientation request is ignored; this delegates to the two-argument form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            this.onShowCustomView(view, callback);
        }

        /**
         * Does nothing when no custom view is showing. Otherwise it hides the container, removes
         * the view, notifies the WebView through the saved callback, and clears customView so a
         * new one can be shown.
         */
        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if(this.customView != null) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(this.customView);
                this.customViewCallback.onCustomViewHidden();
                this.customView = null;
            }
        }

        /**
         * Hands back a temporary WebView through the transport message. When that WebView starts
         * loading its first URL, the URL is loaded in the opener instead, and the temporary
         * WebView is stopped and destroyed. Returning true tells the WebView that a window was
         * supplied.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            WebView popupWebView = new WebView(activity);
            popupWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    view.loadUrl(url);
                    webView.stopLoading();
                    webView.destroy();
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    /**
     * productCode is null when the URL lacks it. It is passed on with this dialog's trackingId to
     * build the purchase URI, which then starts as a deep link.
     */
    private void purchase(Uri uri) {
        String productCode = uri.getQueryParameter("productCode");
        Uri purchaseUri = CouponDeepLinkManager.getPurchaseUri(trackingId, productCode);
        CouponDeepLinkManager.startDeepLink(purchaseUri);
    }
}
