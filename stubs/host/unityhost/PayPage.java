/*
 * Plays the web payment page for the Unity host (calls/iap.txt): Android opens the PayView that the SDK started, its
 * page loads, and the page calls its JavaScript bridge "IAP" (requestPay, closeView) as the page's buttons do.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.settle;
import static unityhost.Settle.until;

import android.content.Intent;

import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.pay.PayView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public final class PayPage {
    private static PayView view;
    private static WvHelper web;

    private PayPage() {}

    /** Android opens the PayView that the SDK started last and its page loads; answers the page's URL. */
    public static String open() throws Exception {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        view = Robolectric.buildActivity(PayView.class, next[0]).setup().get();
        java.lang.reflect.Field f = PayView.class.getDeclaredField("mHelper");
        f.setAccessible(true);
        web = (WvHelper) f.get(view);
        ShadowWebView page = shadowOf(web);
        until(() -> page.getLastLoadedUrl() != null);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        return page.getLastLoadedUrl();
    }

    /** The page asks to buy itemId (the fraud id is the page's own); answers the script that the view ran back on the page. */
    public static String requestPay(String itemId, String fraudTid) {
        ((PayView.PaymentBridge) shadowOf(web).getJavascriptInterface("IAP")).requestPay(itemId, fraudTid);
        settle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The page's close button; answers whether the view has finished. */
    public static boolean closeView() {
        ((PayView.PaymentBridge) shadowOf(web).getJavascriptInterface("IAP")).closeView();
        settle();
        return view.isFinishing();
    }
}
