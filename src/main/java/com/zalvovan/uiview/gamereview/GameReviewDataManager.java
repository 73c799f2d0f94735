/*
 * Stores review state in the private "customerSupport" SharedPreferences file: an int status and
 * an int count per pin, plus one version string. Status and count keys combine a prefix, the
 * configured zone and the pinId, so each zone-and-pin pair has its own values. The first context
 * passed in opens the file and caches it in a static field, and later calls reuse it. Every method
 * does nothing when context is null; the loads then return 0 and getVersion returns null.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

public class GameReviewDataManager {

    public static final String SETTING_FILENAME = "customerSupport";
    public static final String REVIEW_STATUS = "reviewStatus";
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";
    public static final String REVIEW_COUNT = "reviewCount";

    private static SharedPreferences preferences;
    public static void createPreference(Context context)
    {
        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void saveReviewStatus(Context context, String pinId, int status)
    {
        if (null != context)
        {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            // For example, zone "z1" and pinId "p9" give the key "reviewStatus.z1.p9". A null
            // pinId becomes the text "null".
            editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, status);
            // commit writes synchronously, so a following loadReviewStatus sees the new value.
            editor.commit();
        }
    }

    public static int loadReviewStatus(Context context, String pinId)
    {
        int status = 0;

        if (null != context)
        {
            createPreference(context);

            // A missing key reads as 0, which AskReviewDialog treats as never deferred.
            status = preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);
        }

        return status;
    }

    public static void saveReviewCount(Context context, String pinId, int count)
    {
        if (null != context)
        {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            // The count uses its own prefix, so it never collides with the status key for the same
            // pin.
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, count);
            editor.commit();
        }
    }

    public static int loadReviewCount(Context context, String pinId)
    {
        int count = 0;

        if (null != context)
        {
            createPreference(context);

            count = preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, 0);
        }

        return count;
    }

    public static void setVersion(Context context, String version)
    {
        if (null != context)
        {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();

            // A null or empty version removes the key, so getVersion falls back to its default.
            if (TextUtils.isEmpty(version))
                editor.remove(KEY_VERSION);
            else
                editor.putString(KEY_VERSION, version);

            editor.commit();
        }
    }

    public static String getVersion(Context context)
    {
        String version = null;

        if (null != context)
        {
            createPreference(context);

            // This default is returned whenever no version has been stored.
            version = preferences.getString(KEY_VERSION, "1.0.0.4000");
        }
        return version;
    }
}
