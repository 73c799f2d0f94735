/*
 * Shows a coupon web dialog on the current activity and reports its lifecycle to an optional
 * listener. A single instance, created on first use, holds the configuration and the current
 * dialog, which show, close and the lifecycle callbacks all share. show refuses to open when there
 * is no activity, a dialog is already visible, the coupon URL is missing, or the user chose not to
 * see it today. Otherwise it sets cookies, may unlock rotation, and builds and shows the dialog on
 * the UI thread. Dismissing the dialog restores the orientation and reports onClosed.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.coupon.CouponLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 쿠폰 {@link IUIView} 객체를 얻을 수 있는 클래스
 *
 */
public class Coupon implements IUIView
{
    private static final String TAG = Coupon.class.getName();
    /**
     * Logged by the constructor and compared with the stored version in isNewVersion.
     */
    private static final String VERSION = "1.1.1.4002.1";

    /**
     * Static, so every caller sees the last location passed to setLocation.
     */
    static public int COUPON;

    private CouponViewConfiguration configuration;
    private CouponDialog couponDialog = null;

    private Coupon()
    {
        android.util.Log.i(TAG, "[Plug-in Version] Coupon : " + VERSION);
    }

    /**
     * The holder class is only initialised on first access, so the singleton is created lazily and
     * once.
     */
    public static Coupon getInstance()
    {
        return CouponHolder.instance;
    }

    private static class CouponHolder
    {
        static final Coupon instance = new Coupon();
    }

    /**
     * {@link UIView} 객체의 ID를 지정한다.
     *
     * @param location  쿠폰 ID.
     * @ingroup UIVIEW
     */
    @Override
    public void setLocation(int location, int upperLocation)
    {
        // Only the location is kept; the upper location argument is ignored.
        COUPON = location;
    }

    /**
     * Configuration을 사용하여 쿠폰화면을 보여준다.
     *
     * @param location UI 뷰를 보여줄 위치(현재 위치에 줄 수 없음).
     * @param listener  UI 뷰가 상태가 변경됨을 받을 리스너.
     * @ingroup UIVIEW
     */
    @Override
    public void show(int location, @Nullable final UIView.UIViewListener listener)
    {
        // A default is built only when setViewConfiguration has not supplied one, and it is then
        // kept for later calls. The Builder reads session values when it is built, so this default
        // reflects the session at the first show. The location argument is not used.
        if (configuration == null)
            configuration = new CouponViewConfiguration.Builder().build();

        showCoupon(configuration, listener);

    }

    /**
     * Configuration을 사용하여 쿠폰화면을 보여준다.
     *
     * @param configuration    {@link CouponViewConfiguration} 객체
     * @param uiViewListener  UI 뷰가 상태가 변경됨을 받을 리스너.
     */
    private void showCoupon(final CouponViewConfiguration configuration, final UIView.UIViewListener uiViewListener)
    {
        // Each failure path below calls onFailed and returns before any UI work, so onOpened is
        // never reported for it.
        final Activity activity = ActivityManager.getInstance().getActivity();
        // 현재 Activity가 없으면 실패
        if (activity == null)
        {
            Log.e(TAG, "Activity is null");
            if (uiViewListener != null)
                uiViewListener.onFailed();
            return;
        }

        // A coupon dialog already on screen stays the one that close() dismisses.
        if (couponDialog != null && couponDialog.isShowing())
        {
            if (uiViewListener != null)
                uiViewListener.onFailed();
            return;
        }

        // The same URL also keys the stored not-show-today record and is sent as the reference
        // cookie.
        final String couponUrl = SessionImpl.getInstance().getUrl("couponUrl");
        if (TextUtils.isEmpty(couponUrl))
        {
            Log.e(TAG, "couponUrl is null or empty.");
            if (uiViewListener != null)
                uiViewListener.onFailed();
            return;
        }

        //Not Show Today Check
        String doNotShowTillDate = CouponDataManager.loadTransactions(activity.getApplicationContext(), couponUrl);
        // The format gives eight digits: year, month, day. The coupon is skipped only when the
        // stored value equals today's date, so a value stored on an earlier day no longer matches.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateString = formatter.format(new Date());

        if (doNotShowTillDate.equals(dateString))
        {
            Log.i(TAG, "Not Show Today");
            // This path reports onClosed without any onOpened.
            if(uiViewListener != null)
                uiViewListener.onClosed();
            return;
        }

        // The checks above run on the caller's thread. Creating and showing the dialog and
        // changing the orientation are done on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final int theme = Configuration.UIVIEW_DEFAULT_THEME;
                // Cookies are written before the dialog is constructed, so they are already in
                // place when it is created.
                setCouponCookie(activity.getApplicationContext(), couponUrl);

                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);

                // The orientation is captured before it is changed so that onDismiss can put it
                // back.
                final int requestedOrientation = activity.getRequestedOrientation();
                if (configuration.isUseRotation())
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                final String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                // The field is replaced on each successful show. The isShowing guard above keeps a
                // visible dialog from being overwritten.
                couponDialog = new CouponDialog(activity, theme, couponUrl, gameInfoUrl, configuration, uiViewListener);
                couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The orientation is restored only when the config changed it, and it uses
                        // the same configuration instance that was captured at show time.
                        if (configuration.isUseRotation())
                            activity.setRequestedOrientation(requestedOrientation);

                        if (uiViewListener != null)
                            uiViewListener.onClosed();
                    }
                });
                couponDialog.show();

                CouponLog.showCoupon();

                if (uiViewListener != null)
                    uiViewListener.onOpened();
            }
        });
    }

    /**
     * 쿠폰 {@link UIView} 에서 사용할 {@link CouponViewConfiguration} 객체를 지정한다.
     *
     * @param configuration {@link CouponViewConfiguration} 객체
     * @ingroup UIVIEW
     */
    public static void setViewConfiguration(final CouponViewConfiguration configuration)
    {
        // The value takes effect at the next show. Passing null makes show build a fresh default.
        Coupon.getInstance().configuration = configuration;
    }

    /**
     * 쿠폰 {@link UIView} 객체를 화면에서 제거한다.
     * @ingroup UIVIEW
     */
    @Override
    public void close()
    {
        // Dismissing fires the listener set in showCoupon, which restores the orientation and
        // reports onClosed.
        if(couponDialog != null && couponDialog.isShowing())
        {
            couponDialog.dismiss();
        }
    }

    @Override
    public void onCreatedSession()
    {
        // Because isNewVersion stores the current version, the report is sent once after each
        // version change.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext()))
        {
            CouponLog.sendNewVersion("Coupon", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession()
    {
    }

    @Override
    public void onSignedSession()
    {
    }

    @Override
    public void onUpdatedSession(int updateCase)
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onDestroy()
    {
        // Unlike close, this dismisses without checking isShowing.
        if (couponDialog != null)
            couponDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        if (couponDialog != null && couponDialog.isShowing())
            couponDialog.onConfigurationChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }


    boolean isNewVersion(Context context)
    {
        String savedVersion = CouponDataManager.getVersion(context);

        boolean result = false;
        // Saving VERSION here makes every later call return false until VERSION changes.
        if (!savedVersion.equals(VERSION))
        {
            CouponDataManager.setVersion(context, VERSION);
            result = true;
        }

        return result;
    }

    private void setCouponCookie(Context context, String url)
    {
        SessionImpl sm = SessionImpl.getInstance();

        Map<String, String> cookies = new HashMap<>();
        cookies.put("marketType", Configuration.getMarket());
        cookies.put("gameCode",   Configuration.getGameCode());
        cookies.put("gameToken",  sm.getGameToken());
        cookies.put("channelingCode", "100");
        cookies.put("userId",     sm.getPlayerID());
        cookies.put("reference",  url);
        cookies.put("couponVersion", Configuration.getSDKVersion());
        cookies.put("timeZone", Utils.getTimeZone());
        cookies.put("NS_Lang", Locale.getDefault().toString());
        cookies.put("NS_Region", sm.getRegion());

        // The same cookie map is written for each host, both bare and with a leading dot.
        CookieHelper.setCookies(context, "zalvovan.net",      cookies);
        CookieHelper.setCookies(context, ".zalvovan.net",     cookies);
        CookieHelper.setCookies(context, "zalvovan.com",     cookies);
        CookieHelper.setCookies(context, ".zalvovan.com",     cookies);
        CookieHelper.setCookies(context, "zalvovan.com.cn",     cookies);
        CookieHelper.setCookies(context, ".zalvovan.com.cn",     cookies);
    }

    private String convertMarketType(String market)
    {
        String marketType = "";

        // Matching ignores case. Any market other than "onestore" gets the same code as
        // "googleplay".
        if (market.equalsIgnoreCase("googleplay"))
            marketType = "001";
        else if (market.equalsIgnoreCase("onestore"))
            marketType = "003";
        else
            marketType = "001";

        return marketType;
    }
}
