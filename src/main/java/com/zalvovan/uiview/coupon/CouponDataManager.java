package com.zalvovan.uiview.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores coupon data in one private preferences file: the version key plus url-to-date entries
 * written by saveTransaction.
 */
public class CouponDataManager {

    static final String TAG = "CouponDataManager";
    public static final String SETTING_FILENAME = "ZalvovanS.Coupon";

    /**
     * Shared by every caller and created once, from the first context that calls any method here.
     */
    private static SharedPreferences preferences;

    /**
     * preference 생성
     * &nbsp;@param context
     */
    static void createPreference(Context context)
    {
        // Only the first context is used; later calls reuse the same preferences instance.
        if (null == preferences)
        {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * key값과 value값이 쌍으로 동작하는 앱 내부 로컬 데이터의 Key값
     * &nbsp;@ 쿠폰 JSON 데이터와 함께 사용
     */
    public static final String KEY_VERSION = "ZalvovanS.CouponVersion";

    /**
     * Coupon json데이터의 버전 정보를 preference에 저장
     * &nbsp;@param context
     * &nbsp;@param version
     */
    public static void setVersion(Context context, String version)
    {
        if (null != context)
        {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();

            // An empty or null version removes the key, so getVersion falls back to its default
            // afterwards.
            if (true == TextUtils.isEmpty(version))
                editor.remove(KEY_VERSION);
            else
                editor.putString(KEY_VERSION, version);

            editor.commit();
        }
    }

    /**
     * Coupon json데이터의 버전 정보를 preference에서 불러옴
     * &nbsp;@param context
     * &nbsp;@return
     */
    public static String getVersion(Context context)
    {
        String version = null;

        if (null != context)
        {
            createPreference(context);

            // This default is returned whenever no version has been stored, including after an
            // empty setVersion.
            version = preferences.getString(KEY_VERSION, "1.0.0.4000");
        }
        return version;
    }

    /**
     * json형식으로 필요한 key값을 저장하는 메서드
     * &nbsp;@param context
     * &nbsp;@param jsonobject
     */
    public static void saveTransaction(Context context,JSONObject jsonobject){
        // A null jsonobject throws here before the context check; an empty one is ignored.
        if (null != context && 0 < jsonobject.length()){
            createPreference(context);

            // Runs before the put, so the new entry is never pruned in the same call.
            removeNotUse();

            String date = jsonobject.optString("date");
            String url = jsonobject.optString("url");

            SharedPreferences.Editor editor = preferences.edit();

            // The url is the key and the date the value; a missing field stores an empty string,
            // and a repeated url overwrites the earlier date.
            editor.putString(url, date);
            editor.commit();
        }
    }

    /**
     * saveTransaction메서드로부터 저장된 key값을 참조하여 값을 가져오는 메서드
     * &nbsp;@param context
     * &nbsp;@param url
     * &nbsp;@return
     */
    public static String loadTransactions(Context context,String url){
        // Returns "" both for an empty url and for a url that was never saved.
        String data = "";
        if (true == TextUtils.isEmpty(url)){
            return data;
        }
        createPreference(context);

        data = preferences.getString(url, "");

        return data;
    }

    /**
     * 현재 날짜와 저장된 데이터의 값을 비교한후 만료된 데이터를 삭제해주는 메서드
     */
    private static void removeNotUse(){
        // Any String value not equal to today's yyyyMMdd is removed, so entries survive only for
        // the day they were saved. The version key is kept.
        Map<String, ?> allEntries = preferences.getAll();
        Iterator<String> keys = allEntries.keySet().iterator();
        // Uses the default locale and time zone, so "today" follows the device clock and region.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = new Date();
        String date = simpleDateFormat.format(today);
        while (true == keys.hasNext()){
            String key = keys.next();
            Object value = allEntries.get(key);
            if (null != value && !KEY_VERSION.equals(key)){
                if (value instanceof String){
                    String check_date = (String) value;
                    if (false == check_date.equals(date)){
                        System.out.println("Delete not use data");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove(key);
                        editor.commit();
                    }
                }
            }
        }
    }

}
