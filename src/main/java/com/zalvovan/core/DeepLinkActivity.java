package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.uiview.coupon.CouponDeepLinkManager;

import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transparent receiver of the links that the SDK's kits start (manifest filters for nm<gameCode> and nmiap<gameCode>).
 * nm<gameCode>://<host>/... goes to Session.onDeepLink, which hands it to the plug-in that owns the host. The web
 * shop's nmiap<gameCode>://purchase?productCode=&callbackUri=... buys that market product through IAP, then starts
 * nm<gameCode>://<callbackUri>?resultCode=<the purchase's result code>.
 */
public class DeepLinkActivity extends Activity {
    private static final String TAG = "DeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onDeepLink(getIntent().getData());
        // Finished right after the link is handed off, handled or not, so the activity never stays
        // on screen. The purchase goes on in callbacks.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onDeepLink(intent.getData());
        finish();
    }

    private void onDeepLink(Uri uri) {
        // Links in any other scheme, and a null link, go to the plug-ins. The scheme match ignores
        // case.
        if (uri == null || !CouponDeepLinkManager.getIAPScheme().equalsIgnoreCase(uri.getScheme())) {
            Log.d(TAG, uri + " handled: " + Session.getInstance().onDeepLink(uri));
            return;
        }
        // The application context is taken because this activity is finished before the IAP
        // callbacks run. Starting from it needs FLAG_ACTIVITY_NEW_TASK.
        Context app = getApplicationContext();
        IAP.skuList((r, skus) -> {
            JSONObject params = new JSONObject(); // the link's parameters, and the item sold as its product
            try {
                for (String key : uri.getQueryParameterNames()) params.put(key, uri.getQueryParameter(key));
                // itemId is added only when a market product's id equals productCode; with several
                // matches the last one wins.
                for (int i = 0; skus != null && i < skus.size(); i++)
                    if (skus.get(i).getProductId().equals(uri.getQueryParameter("productCode"))) params.put("itemId", skus.get(i).getItemId());
            } catch (JSONException e) {
                // A JSON error still lets the purchase go ahead with the fields added before it.
                e.printStackTrace();
            }
            // The callback link is started whatever the purchase result; resultCode carries the
            // response code.
            IAP.purchase(new PurchaseData(params.toString()), (result, purchase) -> app.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(CouponDeepLinkManager.getScheme() + "://" + uri.getQueryParameter("callbackUri")).buildUpon()
                            .appendQueryParameter("resultCode", String.valueOf(result.getResponse())).build())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        });
    }
}
