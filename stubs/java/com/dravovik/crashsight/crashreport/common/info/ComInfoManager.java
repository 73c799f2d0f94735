// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** App and device facts put into crash reports; the host or a test sets the user fields. */
public class ComInfoManager {
    private final Context context;
    public String appVersion;
    public long launchTime = System.currentTimeMillis();
    public String processName;
    public String userId = "10000";
    public String userSceneTagStr = "";
    public int serverSceneTag;
    public final Map<String, String> plugins = new HashMap<>();
    public final Map<String, String> userKeyValue = new HashMap<>();
    public final Map<String, String> serverKeyValue = new HashMap<>();

    public ComInfoManager(Context context) {
        this.context = context;
        processName = context.getApplicationInfo().processName != null ? context.getApplicationInfo().processName : context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "unknown";
        }
    }

    public String getDeviceId() { return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }

    public String getCountryName() { return Locale.getDefault().getCountry(); }

    public String getUserId() { return userId; }

    public String getRomId() { return Build.FINGERPRINT; }

    public Map<String, String> getPluginsCopy() { return new HashMap<>(plugins); }

    public ArrayList<String> getNativeSoFiles() {
        ArrayList<String> so = new ArrayList<>();
        String[] names = new File(String.valueOf(context.getApplicationInfo().nativeLibraryDir)).list();
        if (names != null) for (String n : names) if (n.endsWith(".so")) so.add(n);
        return so;
    }

    private ActivityManager.MemoryInfo memInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi;
    }

    public long getTotalRam() { return memInfo().totalMem; }

    public long getTotalRom() { return Environment.getDataDirectory().getTotalSpace(); }

    public long getTotalSdcard() { return Environment.getExternalStorageDirectory().getTotalSpace(); }

    public boolean isAppForeground() {
        ActivityManager.RunningAppProcessInfo st = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(st);
        return st.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public String getUserSceneTagStr() { return userSceneTagStr; }

    public int getServerSceneTag() { return serverSceneTag; }

    public Map<String, String> getCopyOfUserKeyValue() { return new HashMap<>(userKeyValue); }

    public Map<String, String> getCopyOfServerKeyValue() { return new HashMap<>(serverKeyValue); }
}
