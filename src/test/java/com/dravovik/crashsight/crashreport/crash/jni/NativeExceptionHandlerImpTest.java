/*
 * Robolectric tests for the native crash handler. setUp starts CrashSight on a built Activity and
 * takes the handler from the native bridge and the dump directory from the native crash handler.
 * Each test either passes a simulated native crash to handleNativeException2 or packages a bean
 * itself, then reads back what CrashHandlerHelper stored. The public static records and
 * closeReports read the same stored data and strategy from outside a test run.
 */
package com.dravovik.crashsight.crashreport.crash.jni;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.dravovik.crashsight.CrashSight;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.crash.CrashDetailBean;
import com.dravovik.crashsight.crashreport.crash.CrashHandlerHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeExceptionHandlerImpTest {
    private Context ctx;
    private ComInfoManager info;
    private CrashHandlerHelper helper;
    private NativeExceptionHandlerImp imp;
    private File dir;

    @Before
    public void setUp() {
        // The activity is also stored in UnityPlayer.currentActivity, which records() later uses
        // to load the stored crashes.
        ctx = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CrashSight.init();
        info = CrashSight.comInfo;
        helper = CrashSight.crashHandler;
        imp = (NativeExceptionHandlerImp) NativeBridge.getInstance().handler;
        dir = new File(NativeCrashHandler.getInstance().getDumpFilePath());
    }

    /** For the host: the stored records by time, one "type | exceptionType | process | version | thread | sender | msg | time | native record" line each. */
    public static String records() throws Exception {
        StringBuilder sb = new StringBuilder();
        List<CrashDetailBean> all = CrashHandlerHelper.loadStored(UnityPlayer.currentActivity);
        // Sorts the loaded list in place by exceptionTime, oldest first, so the lines come out in
        // crash order.
        all.sort(Comparator.comparingLong(b -> b.exceptionTime));
        for (CrashDetailBean b : all) {
            sb.append('\n').append(String.join(" | ", "type " + b.type, b.exceptionType, b.processName, b.crashProductVersion, b.threadName,
                    b.sendingType + " " + b.sendingProcessName, b.exceptionMsg, String.valueOf(b.exceptionTime),
                    String.valueOf(b.crashInfos).split("\n")[0]));
        }
        return sb.toString();
    }

    /** For the host and the tests: the CrashSight server's strategy answer that closes crash reports. */
    public static void closeReports() {
        // Replaces the whole remote strategy with a new one, so every field except
        // enableCrashReport keeps the Strategy defaults.
        CrashSight.strategy.remote = new StrategyManager.Strategy();
        CrashSight.strategy.remote.enableCrashReport = false;
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private void crash(String stack, String tomb, String... kv) {
        // Every call uses signal 11, thread 4242, 1700000000 seconds and 250000 microseconds. The
        // stored time asserted below is 1700000000 × 1000 + 250000 / 1000 = 1700000000250 ms.
        imp.handleNativeException2(11, 4242, 1700000000L, 250000L, "SIGSEGV", "0xdead", stack, null, tomb, 1,
                "SEGV_MAPERR", 0, 0, 0, "Success", "4.1", kv, 0, 64, 1024, false);
    }

    @Test
    public void nativeCrashWithStackIsStored() throws Exception {
        // Before any crash the handler reports -1. After a crash it reports the crashing thread,
        // 4242.
        assertEquals(-1L, imp.getCrashThreadId());
        info.userKeyValue.put("level", "3");
        // The ExceptionThreadName pair names the thread, which is stored with the thread id as
        // "GLThread(4242)".
        crash("#00 pc 0001 libgame.so\njava:\nat A.b(A.java:1)\n", null, "ExceptionThreadName=GLThread", "bad=a=b");
        CrashDetailBean b = CrashHandlerHelper.loadStored(ctx).get(0);
        // The stored type joins the signal name with the signal code in parentheses.
        assertEquals("SIGSEGV(SEGV_MAPERR)", b.exceptionType);
        assertEquals(1700000000250L, b.exceptionTime);
        assertEquals("GLThread(4242)", b.threadName);
        assertEquals("KERNEL", b.sendingType);
        assertEquals(ctx.getPackageName(), b.processName);
        assertTrue(b.exceptionStack.startsWith("#00 pc 0001 libgame.so"));
        assertEquals("3", b.userKeyValue.get("level"));
        assertEquals(4242L, imp.getCrashThreadId());
    }

    @Test
    public void nativeCrashWithRecentDumpFiles() throws Exception {
        long now = System.currentTimeMillis();
        // The minidump is stamped now and is picked up. The stack trace file is a minute older,
        // and its path is asserted to stay null.
        File dmp = write("crashSight_crash_minidump_" + now + ".dmp", "MDMP");
        write("CrashSight_StackTrace_" + (now - 60000) + ".txt", "old");
        File tomb = write("tombstone_00", "signal 11 (SIGSEGV)");
        File rec = write(NativeRecordUtils.RECORD_NAME, "record of native lib");
        crash("#00 pc 0001 libgame.so\n", tomb.getPath());
        CrashDetailBean b = CrashHandlerHelper.loadStored(ctx).get(0);
        assertEquals(dmp.getAbsolutePath(), b.nativeMinidumpPath);
        assertNull(b.nativeStackTracePath);
        assertEquals(tomb.getPath(), b.nativeTombPath);
        // crashInfos is the record file's text, a newline, then the tombstone's text. The record
        // file is deleted after it is read.
        assertEquals("record of native lib\nsignal 11 (SIGSEGV)", b.crashInfos);
        assertFalse(rec.exists());

        // A remote strategy that closes crash reports: nothing stored, tombstone removed.
        closeReports();
        crash("#00\n", tomb.getPath());
        // Under the closing strategy the second crash adds nothing, so the count stays 1 while its
        // tombstone is still deleted.
        assertEquals(1, CrashHandlerHelper.loadStored(ctx).size());
        assertFalse(tomb.exists());
    }

    @Test
    public void packageCrashDatasForRecordOfPreviousProcess() throws Exception {
        File sys = write("sys.log", "line1\nline2");
        // With a null process name and a final flag of true, the stored bean is asserted to get
        // process "unknown(record)" and availRam -1. No thread stacks are collected.
        CrashDetailBean bean = imp.packageCrashDatas(null, "main(1)", 5L, "SIGABRT", "0x0", "#00 abort", null,
                "KERNEL", "UNKNOWN", null, sys.getPath(), null, "4.1", new byte[]{1, 2}, Map.of("k", "v"),
                false, false, 0, 0, 0, true);
        assertNull(bean.allThreadStacks);
        // handleCrashBean returns true here, and the bean is only read back from storage after
        // that call.
        assertTrue(helper.handleCrashBean(bean, 0));
        CrashDetailBean b = CrashHandlerHelper.loadStored(ctx).get(0);
        assertEquals("unknown(record)", b.processName);
        // Every system log line, the last included, is stored with a trailing newline.
        assertEquals("line1\nline2\n", b.sysLog);
        assertEquals(-1L, b.availRam);
        assertEquals("v", b.userKeyValue.get("k"));
        assertArrayEquals(new byte[]{1, 2}, b.userLog);
    }
}
