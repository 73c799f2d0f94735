// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight;

import android.app.Activity;
import android.content.Context;

import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.crash.CrashHandlerHelper;
import com.dravovik.crashsight.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashsight.crashreport.crash.jni.NativeCrashHandler;
import com.dravovik.crashsight.crashreport.crash.jni.NativeExceptionHandlerImp;
import com.unity3d.player.UnityPlayer;

/** The library's start, which the game calls from Unity at start-up; it keeps what it built. */
public class CrashSight {
    public static ComInfoManager comInfo;
    public static StrategyManager strategy;
    public static CrashHandlerHelper crashHandler;

    /** Builds the crash handling on the current activity and registers the native library's callbacks. */
    public static void init() {
        Activity a = UnityPlayer.currentActivity;
        comInfo = new ComInfoManager(a);
        strategy = new StrategyManager();
        crashHandler = new CrashHandlerHelper(a);
        new NativeCrashHandler(a.getDir("crashSight", Context.MODE_PRIVATE).getPath());
        NativeBridge.getInstance().register(new NativeExceptionHandlerImp(a, comInfo, crashHandler, strategy));
    }
}
