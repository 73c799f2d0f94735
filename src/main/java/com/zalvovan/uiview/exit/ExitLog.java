package com.zalvovan.uiview.exit;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;

/**
 * The exit view's platform logs. Codes: the promoted game's seq for its banner, -1 cancel, -2 exit, -3 close.
 */
public class ExitLog {
    public static final int PROMOTION = 102;

    /**
     * Every exit log carries GameCode and one Code from the class table.
     */
    private static void send(int detail, int code) {
        HashMap<String, Object> desc = new HashMap<>();
        desc.put("GameCode", Configuration.getGameCode());
        desc.put("Code", code);
        LogImpl.getInstance().sendPlatformLog(PROMOTION, detail, desc);
    }

    /**
     * The Code of a show log is the promoted game's seq.
     */
    public static void showExitView(int seq) { send(30, seq); }
    public static void clickExitView(int code) { send(31, code); }
    public static void exitGame(int code) { send(32, code); }
}
