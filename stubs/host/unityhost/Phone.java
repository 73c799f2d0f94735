/*
 * The phone that the Unity host runs on, and the user's part on it that the calls files play (with
 * net.zalvovan.UiViewTest's helpers): the app was installed, so the permissions its manifest asks for are granted;
 * a store app takes market:// links; the user reads a dialog and comes back from an app opened for a result.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.until;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.core.ActivityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public final class Phone {
    private Phone() {}

    /** At the host's start: the install's granted permissions and the store app. */
    static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    /** The texts that the latest dialog shows, once it shows. */
    public static List<String> texts() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        texts(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown WebView in a window's views (the page that the user sees), or null. */
    public static WebView webViewIn(View v) {
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The dialog on top: the latest that still shows. */
    public static Dialog showing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The page in the dialog on top follows a link (null: none); answers the URL that page had loaded. */
    public static String follow(String url) {
        WebView w = webViewIn(showing().getWindow().getDecorView());
        if (url != null) shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        return shadowOf(w).getLastLoadedUrl();
    }

    /** The user comes back (Back) from the app that the SDK's activity opened for a result; answers what it had opened. */
    public static String back() {
        Activity a = ActivityManager.getInstance().getActivity();
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        return opened.intent.getDataString();
    }
}
