/*
 * Checks that links started by CommonWebViewDeepLinkManager and CouponDeepLinkManager arrive at
 * DeepLinkActivity and reach what handles them: a CommonWebView page, a purchase reserved on the
 * local PlatformServer, and the terms of service opened from CommonWebView. setUp creates the
 * session and waits until it is initialized and holds a game token, since the links need both.
 * Settle.deliver returns each delivered intent as the link, an arrow and the target class name.
 */
package com.zalvovan.core;

import static org.junit.Assert.*;
import static unityhost.Phone.follow;
import static unityhost.Settle.until;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.coupon.CouponDeepLinkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import platformserver.IAPRoutes;
import platformserver.PlatformServer;
import unityhost.Phone;
import unityhost.Settle;

/** Links that the kits start as intents, received by DeepLinkActivity. The static helpers play the page and the user for the host. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    /** The user presses back in the dialog on top. */
    public static void back() {
        // Dereferences Phone.showing() directly, so it must be called only while a dialog is
        // showing.
        Phone.showing().onBackPressed();
    }

    @Before
    public void setUp() throws Exception {
        ConfigurationImpl.getInstance().setGMC2Url(PlatformServer.start().url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Session.createSession(game);
        // signIn is started only once the status has reached INITIALIZED, and the test then waits
        // for the game token it produces.
        until(() -> SessionImpl.getInstance().getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        SessionImpl.getInstance().signIn(null);
        until(() -> SessionImpl.getInstance().getGameToken() != null);
    }

    @Test
    public void startedLinksReachTheirPluginAndPurchase() throws Exception {
        String page = PlatformServer.start().url() + "/coupon/coupon/events";
        // The page URL is encoded into the url query parameter, so its own slashes and path do not
        // split the link.
        CommonWebViewDeepLinkManager.startDeepLink(Uri.parse("nmpi2017://commonwebview/show?url=" + Uri.encode(page)));
        // Exactly one intent is delivered: the link itself, aimed at DeepLinkActivity.
        assertEquals(List.of("nmpi2017://commonwebview/show?url=" + Uri.encode(page) + " -> " + DeepLinkActivity.class.getName()), Settle.deliver());
        // The page reached through Phone.follow must equal the url parameter of the link.
        assertEquals(page, follow(null));

        // The product is set up both in BillingClient and in the server catalogue, where G100 maps
        // to gem100, so the purchase can be reserved.
        BillingClient.addProduct("gem100", "inapp", "100 Gems", "gems");
        BillingClient.addPhase("gem100", null, 1990000, "USD", 0);
        IAPRoutes.addItem("G100", "gem100", "100 Gems", "gems", "gems");
        CouponDeepLinkManager.startDeepLink(CouponDeepLinkManager.getPurchaseUri("T1", "gem100"));
        List<String> got = Settle.deliver();
        // The second delivered intent is the purchase result link, sent back to DeepLinkActivity
        // with resultCode 327682.
        assertEquals("nmpi2017://app.event.manager/purchase?resultCode=327682 -> " + DeepLinkActivity.class.getName(), got.get(1));
        org.json.JSONObject tx = IAPRoutes.transactions.values().iterator().next(); // reserved, then cancelled by the unpaid market
        // The reserved transaction keeps the server item id and the tracking id T1 passed to
        // getPurchaseUri.
        assertEquals("G100 T1", tx.getJSONObject("item").getString("itemId") + " " + tx.getJSONObject("params").getString("trackingId"));
    }

    @Test
    public void termsOpenedFromCommonWebViewCloseItAndCallItBack() throws Exception {
        List<String> events = new ArrayList<>();
        CommonWebView.show(PlatformServer.start().url() + "/customerSupport/Inquiry", new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        });
        // Waits for the first listener event before following the terms link from the page.
        until(() -> !events.isEmpty());
        follow("nmpi2017://termsofservice/show");
        Settle.deliver();   // the terms' age screen opens and CommonWebView closes without telling the game
        back();             // the user leaves the terms, which call CommonWebView back
        Settle.deliver();
        // In the end the game has seen one opened and one closed, and no dialog is left showing.
        assertEquals(List.of("opened", "closed"), events);
        assertNull(Phone.showing());
    }
}
