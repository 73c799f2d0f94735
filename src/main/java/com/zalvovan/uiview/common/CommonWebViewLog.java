package com.zalvovan.uiview.common;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;

/** CommonWebView's platform logs. */
public class CommonWebViewLog {
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        HashMap<String, Object> desc = new HashMap<>();
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, desc);
    }
}
