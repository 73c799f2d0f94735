/*
 * Turns native crash reports delivered through the NativeExceptionHandler interface into
 * CrashDetailBean records, and forwards ANR callbacks to AnrHandler. handleNativeException2
 * normalises the signal data: crash type, sender, thread and process names, a millisecond
 * timestamp, and key=value extras. It then stops early if a loaded remote strategy disables crash
 * reporting. Otherwise it calls packageCrashDatas to fill the bean, prints it, stores it through
 * CrashHandlerHelper (or uploads it if storing fails), and then deletes the native record and,
 * optionally, mmap memory records. The thread id of the last handled crash is kept in
 * crashThreadId for getCrashThreadId.
 */
package com.dravovik.crashsight.crashreport.crash.jni;

import android.content.Context;

import com.dravovik.crashsight.b_2;
import com.dravovik.crashsight.crashreport.common.info.AppInfo;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.DeviceInfo;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.LogUtil;
import com.dravovik.crashsight.crashreport.common.utils.Utils;
import com.dravovik.crashsight.crashreport.crash.CrashDetailBean;
import com.dravovik.crashsight.crashreport.crash.CrashHandlerHelper;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.anr.AnrHandler;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashsight.crashreport.crash.mmap.MmapHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NativeExceptionHandlerImp implements NativeExceptionHandler {

    /**
     * Minidump and stack-trace files are matched by prefix plus a millisecond timestamp plus
     * suffix, e.g. BACKUP_CRASH_MINIDUMP_NAME joined with a prefix, then "1234", then ".dmp"; see
     * traverseAndFindValidFile.
     */
    public static final String BACKUP_CRASH_MINIDUMP_NAME = "crashSight_crash_minidump_";
    private static final String BACKUP_MINIDUMP_ENDFIX = ".dmp";

    public static final String BACKUP_STACKTRACE_FILE_NAME = "CrashSight_StackTrace_";
    public static final String BACKUP_STACKTRACE_FILE_ENDFIX = ".txt";
    /**
     * Name passed to Context.getDir, so the files are searched in the app-private directory
     * Android creates for this name.
     */
    private static final String BACKUP_TRACEFILE_DIR = "crashSight";
    private final Context context;
    private final CrashHandlerHelper crashHandler;
    private final ComInfoManager comInfo;
    private final StrategyManager strategyManager;
    /**
     * Holds -1 until handleNativeException2 runs, then the native-supplied code of the crashing
     * thread.
     */
    private long crashThreadId;

    public NativeExceptionHandlerImp(Context context, ComInfoManager comInfo, CrashHandlerHelper crashHandler, StrategyManager strategyManager) {
        this.context = context;
        this.crashHandler = crashHandler;
        this.comInfo = comInfo;
        this.strategyManager = strategyManager;
        this.crashThreadId = -1L;
    }

    @Override
    public CrashDetailBean packageCrashDatas(String processName, String threadName, long exceptionTime,
                                             String exceptionType, String exceptionAddr,
                                             String exceptionStack, String monoStack,
                                             String sendingCrashTypeName,
                                             String sendingProcName, String natTombName, String sysLogInfo, String jniLog,
                                             String nativeVersion, byte[] rqdUserLog, Map<String, String> rqdUserMap,
                                             boolean needHandleUserCallBack, boolean hasPendingException,
                                             int errno, int stackUsed, int stackSize, boolean needAllThread) {

        // When an ANR is being processed, the native crash is flagged through an error log and a
        // fixed exceptionMsg, because its trace may only reflect the ANR.
        boolean isAnrCrash = CrashManager.getInstance().isProcessingAnr();

        if (isAnrCrash) {
            ELog.error("This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful!");
        }

        CrashDetailBean crashBean = new CrashDetailBean();
        crashHandler.setCrashUuid(crashBean);
        crashBean.type = 1;
        crashBean.deviceId = comInfo.getDeviceId();
        crashBean.crashProductVersion = comInfo.appVersion;
        crashBean.crashCountry = comInfo.getCountryName();
        crashBean.userId = comInfo.getUserId();
        crashBean.exceptionType = exceptionType;
        crashBean.exceptionMsg = isAnrCrash ? " This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful![CrashSight]" : "";
        crashBean.exceptionAddr = exceptionAddr;
        crashBean.exceptionStack = exceptionStack != null ? exceptionStack : "";
        crashBean.exceptionMonoStack = monoStack != null ? monoStack : "";
        crashBean.exceptionTime = exceptionTime;
        // The hash is taken from the stack as received; the later splice of Java frames into
        // exceptionStack does not change it.
        crashBean.stackHash = Utils.getUniqueIdForContent(crashBean.exceptionStack.getBytes());
        crashBean.processName = processName;
        crashBean.threadName = threadName;
        crashBean.romId = comInfo.getRomId();
        crashBean.pluginList = comInfo.getPluginsCopy();
        crashBean.soList = comInfo.getNativeSoFiles();
        crashBean.nativeTombPath = natTombName;

        // Only files written within the last 30 seconds are attached, so an old minidump from an
        // earlier crash is not reported with this one.
        if (CcStrategy.IS_GENERATE_CRASH_MINIDUMP.getValue()) {
            File minidump = traverseAndFindValidFile(b_2.b() + BACKUP_CRASH_MINIDUMP_NAME, BACKUP_MINIDUMP_ENDFIX);
            if (minidump != null) {
                crashBean.nativeMinidumpPath = minidump.getAbsolutePath();
                ELog.info("Minidump File Path is %s", crashBean.nativeMinidumpPath);
            }
        }

        if (CcStrategy.ENABLE_CRASH_UNWIND_FULL_STACKTRACE.getValue()) {
            File stacktrace = traverseAndFindValidFile(b_2.b() + BACKUP_STACKTRACE_FILE_NAME, BACKUP_STACKTRACE_FILE_ENDFIX);
            if (stacktrace != null) {
                crashBean.nativeStackTracePath = stacktrace.getAbsolutePath();
                ELog.info("Stacktrace File Path is %s", crashBean.nativeStackTracePath);
            }
        }

        NativeCrashHandler nativeCrashHandler = NativeCrashHandler.getInstance();
        String traceFileName = nativeCrashHandler != null ? nativeCrashHandler.getDumpFilePath() : null;

        // crashInfos keeps its default unless the record utilities return non-empty text for the
        // dump path or tombstone.
        String allCrashInfo = NativeRecordUtils.getNativeCrashInfos(traceFileName, natTombName);
        if (!Utils.isEmpty(allCrashInfo)) {
            crashBean.crashInfos = allCrashInfo;
        }

        crashBean.backupRecordPath = NativeRecordUtils.getBackupRecordPath(traceFileName);
        crashBean.sysLog = NativeRecordUtils.getRecordedSysLog(sysLogInfo, CrashManager.MAX_CRASH_LOG_LENGTH, CrashManager.LOG_TAG_FILTER, CrashManager.keepPreLog);
        crashBean.jniLog = NativeRecordUtils.getRecordedSysLog(
                jniLog, CrashManager.MAX_CRASH_LOG_LENGTH, null, true);
        crashBean.sendingProcessName = sendingProcName;
        crashBean.sendingType = sendingCrashTypeName;
        crashBean.nativeRqdVersion = nativeVersion;
        crashBean.errno = errno;
        crashBean.stackUsed = stackUsed;
        crashBean.stackSize = stackSize;
        crashBean.totalRam = comInfo.getTotalRam();
        crashBean.totalRom = comInfo.getTotalRom();
        crashBean.totalSdcard = comInfo.getTotalSdcard();

        // True for live, in-process handling (handleNativeException2 always passes true), where
        // current device state, logcat, thread stacks and the user callback are available. False
        // builds the bean from recorded data of an earlier process, using the passed rqdUserMap
        // and rqdUserLog.
        if (needHandleUserCallBack) {
            crashBean.availRam = DeviceInfo.getRamAvailSize();
            crashBean.availRom = DeviceInfo.getRomAvailSize();
            crashBean.availSdcard = DeviceInfo.getFreeSdCard();

            // Logcat is read only if no recorded system log was found and logcat is not disabled
            // by strategy.
            if (crashBean.sysLog == null && !CcStrategy.DISABLE_LOGCAT.getValue()) {
                crashBean.sysLog = Utils.readLogcatContent(context, CrashManager.MAX_CRASH_LOG_LENGTH, CrashManager.LOG_TAG_FILTER);
            }
            crashBean.launchTime = comInfo.launchTime;
            crashBean.isFrontProcess = comInfo.isAppForeground();
            if (needAllThread) {
                crashBean.allThreadStacks = Utils.getJavaStacksOfThreads(CrashManager.MAX_CRASH_STACK_LENGTH, false);
            }

            // Splices Java frames into the native stack. Example: exceptionStack
            // "native..\njava:\nat A\n" gives validStack "at A" (the last character is dropped).
            // If the crashing thread's stack "at X\nat A\nat B" contains it at a position above 0,
            // that stack is cut to start at "at A". exceptionStack then becomes
            // "native..\njava:\n" followed by the cut stack.
            String suspiciousThreadTag = "java:\n";
            int index = crashBean.exceptionStack.indexOf(suspiciousThreadTag);
            if (index > 0) {
                index = index + suspiciousThreadTag.length();
                if (index < crashBean.exceptionStack.length()) {
                    String validStack = crashBean.exceptionStack.substring(index, crashBean.exceptionStack.length() - 1);
                    if (validStack.length() > 0 && crashBean.allThreadStacks.containsKey(crashBean.threadName)) {
                        String targetStack = crashBean.allThreadStacks.get(crashBean.threadName);
                        int cutIndex = targetStack.indexOf(validStack);
                        if (cutIndex > 0) {
                            targetStack = targetStack.substring(cutIndex);
                            crashBean.allThreadStacks.put(crashBean.threadName, targetStack);
                            crashBean.exceptionStack = crashBean.exceptionStack.substring(0, index);
                            crashBean.exceptionStack += targetStack;
                        }
                    }
                }
            }

            if (processName == null) {
                crashBean.processName = comInfo.processName;
            }

            if (CcStrategy.ENABLE_GET_PTHREAD_KEY_COUNT.getValue()) {
                crashBean.pthreadKeyCount = NativeBridge.getInstance().getPthreadKeyCount();
            }

            // The user callback runs before the user log, scene tags and key-value maps are
            // copied, so those copies reflect state after the callback returns.
            crashHandler.handleUserCallback(crashBean);

            crashBean.userLog = LogUtil.getLogCompressBytes();
            crashBean.userSceneTagStr = comInfo.getUserSceneTagStr();
            crashBean.serverSceneTag = comInfo.getServerSceneTag();
            crashBean.userKeyValue = comInfo.getCopyOfUserKeyValue();
            crashBean.serverKeyValue = comInfo.getCopyOfServerKeyValue();

            crashBean.screenShotPath = Utils.screenShot(context);

        } else {
            // -1 marks values that cannot be measured for a crash from a previous process.
            crashBean.availRam = -1L;
            crashBean.availRom = -1L;
            crashBean.availSdcard = -1L;

            if (crashBean.sysLog == null) {
                crashBean.sysLog = "this crash is occurred at last process! Log is miss, when get an terrible ABRT Native Exception etc.";
            }
            crashBean.launchTime = -1L;

            // Scene tags are set to -1 here because live scene data does not belong to the crashed
            // process; user key-values come from the recorded map instead.
            crashBean.userSceneTag = -1;
            crashBean.serverSceneTag = -1;
            crashBean.userKeyValue = rqdUserMap;
            crashBean.serverKeyValue = comInfo.getCopyOfServerKeyValue();

            crashBean.allThreadStacks = null;

            if (processName == null) {
                crashBean.processName = "unknown(record)";
            }
            if (rqdUserLog != null) {
                crashBean.userLog = rqdUserLog;
            }
        }

        return crashBean;
    }

    @Override
    public void handleNativeException2(int signo, int code, long tradeTimeSec, long tradeTimeMicroSec, String handleInfo, String addrInfo,
                                       String sigStack, String sigMonoStack, String natTombName, int sigCode, String sigCodeInfo,
                                       int sigPid, int sigUid, int handleRet, String handleRetInfo, String rqdVersion, String[] userKeyValue,
                                       int errno, int stackUsed, int stackSize, boolean needAllThread) {
        ELog.info("Native Crash Happen v2");
        // code is used as the crashing thread's id, both for getCrashThreadId and as the fallback
        // suffix of the thread name below.
        crashThreadId = code;
        try {
            sigStack = NativeRecordUtils.cleanStack(sigStack);
            String crashType;
            String sendingType;
            String sendingProcess;
            // A positive sigCode means the kernel raised the signal, so the sender is unknown.
            // Otherwise the signal was sent by a process, named by sigPid when it is above 0.
            if (sigCode > 0) {
                crashType = handleInfo + "(" + sigCodeInfo + ")";
                sendingType = "KERNEL";
                sendingProcess = "UNKNOWN";
            } else {
                String senderProcessName = "UNKNOWN";
                crashType = handleInfo;
                sendingType = sigCodeInfo;
                if (sigPid > 0) {
                    senderProcessName = AppInfo.getProcessName(context, sigPid);
                }
                // The pid is appended unless the name already equals it, e.g. sigPid 1234 named
                // "com.app" gives "com.app(1234)". With sigPid 0 the result is "UNKNOWN(0)".
                if (!senderProcessName.equals(String.valueOf(sigPid))) {
                    sendingProcess = senderProcessName + "(" + sigPid + ")";
                } else {
                    sendingProcess = senderProcessName;
                }
            }

            boolean hasPendingException = false;
            Map<String, String> extraInfoMap = new HashMap<String, String>();
            if (userKeyValue != null) {
                int n = userKeyValue.length;
                for (int i = 0; i < n; i++) {
                    String extraMsg = userKeyValue[i];
                    if (extraMsg != null) {
                        ELog.info("Extra message[%d]: %s", i, extraMsg);
                        // Only entries with exactly one '=' are kept: "a=b=c" splits into three
                        // parts and "a=" into one (String.split drops trailing empty parts), so
                        // both are logged as bad. A repeated key overwrites the earlier value.
                        String[] logKV = extraMsg.split("=");
                        if (logKV.length == 2) {
                            extraInfoMap.put(logKV[0], logKV[1]);
                        } else {
                            ELog.warn("bad extraMsg %s", extraMsg);
                        }
                    }
                }
            } else {
                ELog.debug("not found extraMsg");
            }
            // Recognised extras are HasPendingException, ExceptionProcessName,
            // ExceptionThreadName, SysLogPath and JniLogPath.
            String hasException = extraInfoMap.get("HasPendingException");
            if (hasException != null && hasException.equals("true")) {
                hasPendingException = true;
                ELog.info("Native crash happened with a Java pending exception.");
            }

            String crashProcessName = extraInfoMap.get("ExceptionProcessName");
            if (crashProcessName == null || crashProcessName.length() == 0) {
                crashProcessName = comInfo.processName;
            } else {
                ELog.debug("Name of crash process: %s", crashProcessName);
            }
            String crashThreadName = extraInfoMap.get("ExceptionThreadName");
            if (crashThreadName == null || crashThreadName.length() == 0) {
                // No crash thread name was reported, so fall back to the current thread.
                Thread currentThread = Thread.currentThread();
                crashThreadName = currentThread.getName() + "(" + currentThread.getId() + ")";
            } else {
                ELog.debug("Name of crash thread: %s", crashThreadName);

                boolean nameExist = false;
                // With needAllThread, the first live thread with the reported name supplies the id
                // suffix. Otherwise, or if no thread matches, the native code is appended, e.g.
                // "RenderThread(5678)".
                if (needAllThread) {
                    for (Thread thread : Thread.getAllStackTraces().keySet()) {
                        if (thread.getName().equals(crashThreadName)) {
                            nameExist = true;
                            crashThreadName = crashThreadName + "(" + thread.getId() + ")";
                            break;
                        }
                    }
                }
                if (!nameExist) {
                    crashThreadName = crashThreadName + "(" + code + ")";
                }
            }

            // Seconds plus microseconds become milliseconds, e.g. 12 s and 345678 µs give 12000 +
            // 345 = 12345 ms; sub-millisecond parts are truncated.
            long crashTime = tradeTimeSec * 1000 + tradeTimeMicroSec / 1000;

            String sysCrashInfoPath = extraInfoMap.get("SysLogPath");
            String jniCrashInfoPath = extraInfoMap.get("JniLogPath");

            // Without a loaded remote strategy the crash is still processed and stored; only a
            // loaded strategy that disables reporting stops it below.
            if (!strategyManager.hasStrategy()) {
                ELog.warn("no remote but still store!");
            }

            // When reporting is disabled remotely, the crash is only printed to the log and its
            // tombstone file is deleted before returning, so nothing is stored or uploaded.
            if (!strategyManager.getStrategy().enableCrashReport && strategyManager.hasStrategy()) {
                ELog.error("crash report was closed by remote , will not upload to CrashSight , print local for helpful!");
                CrashHandlerHelper.printCrashLog("NATIVE_CRASH",
                        Utils.getTime(),
                        crashProcessName,
                        crashThreadName,
                        crashType + "\n" + addrInfo + "\n" + sigStack,
                        null);
                Utils.deleteFile(natTombName);
                return;
            }

            String monoStack = NativeRecordUtils.cleanStack(sigMonoStack);


            // Passes null user log and map with needHandleUserCallBack true, so packageCrashDatas
            // reads live user data rather than recorded data.
            CrashDetailBean bean = packageCrashDatas(
                    crashProcessName, crashThreadName, crashTime, crashType,
                    addrInfo, sigStack, monoStack, sendingType, sendingProcess,
                    natTombName, sysCrashInfoPath, jniCrashInfoPath,
                    rqdVersion, null, null, true, hasPendingException,
                    errno, stackUsed, stackSize, needAllThread);
            if (bean == null) {
                ELog.error("pkg crash data fail!");
                return;
            }

            if (CcStrategy.IS_OPEN_ABORT_MSG.getValue()) {
                // handleRetInfo becomes the message only when no ANR message was set and it is
                // neither empty nor "Success".
                if (bean.exceptionMsg.equals("") && !handleRetInfo.equals("") && !handleRetInfo.equals("Success")) {
                    bean.exceptionMsg = handleRetInfo;
                }
            }

            // print to logcat
            CrashHandlerHelper.printCrashLog("NATIVE_CRASH", Utils.getTime(), crashProcessName, crashThreadName,
                    crashType + "\n" + addrInfo + "\n" + sigStack, bean);

            // If storing fails, the bean is uploaded directly instead, with 3000L passed to
            // uploadCrash.
            boolean storeOK = crashHandler.handleCrashBean(bean, sigCode);

            NativeCrashHandler nativeCrashHandler = NativeCrashHandler.getInstance();
            // Native record files tied to the current dump path are removed after the bean has
            // been stored.
            NativeRecordUtils.deleteRecord(true, nativeCrashHandler != null ? nativeCrashHandler.getDumpFilePath() : null);

            if (!storeOK) {
                crashHandler.uploadCrash(bean, 3000L, true);
            }
            crashHandler.onCrashHandleEnd(bean);

            if (CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue()){
                MmapHandler handler = MmapHandler.getInstance(context);
                if (handler != null) {
                    handler.deleteMemoryRecords();
                    ELog.info("deleteMemoryRecords");
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
    }

    @Override
    public void handleAnr(int processId) {
        AnrHandler.getInstance().processAnr(context, processId);
    }

    @Override
    public void handleCustomAnr() {
        AnrHandler.getInstance().processCustomAnr(context);
    }

    @Override
    public void testThreadNameFromJni() {
        ELog.info("testThreadNameFromJni: " + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId());
    }

    /**
     * Lists the app-private crashSight directory and returns the first entry, in listing order,
     * whose name starts with fileName and whose timestamp is under 30 seconds old. The timestamp
     * is the text between the prefix and the first occurrence of endFix. Returns null if the
     * directory is missing, not a directory, empty or has no match.
     */
    private File traverseAndFindValidFile(String fileName, String endFix) {
        long currentTime = System.currentTimeMillis();
        File dirFile = context.getDir(BACKUP_TRACEFILE_DIR, Context.MODE_PRIVATE);
        File file = new File(dirFile.getAbsolutePath());
        if (!file.exists()) {
            return null;
        }
        if (!file.isDirectory()) {
            return null;
        }
        try {
            File[] subFiles = file.listFiles();
            if (subFiles == null || subFiles.length == 0) {
                return null;
            }
            int fileNameLength = fileName.length();
            for (File subFile : subFiles) {
                String fullName = subFile.getName();
                if (!fullName.startsWith(fileName)) {
                    continue;
                }

                try {
                    int tailIndex = fullName.indexOf(endFix);
                    // Skips names where endFix is absent; an index of 0 cannot happen after a
                    // non-empty prefix match.
                    if (tailIndex <= 0) {
                        continue;
                    }
                    String timeStamp = fullName.substring(fileNameLength, tailIndex);
                    long time = Long.parseLong(timeStamp);
                    // Age in whole seconds, e.g. now 50000 ms and stamp 21000 ms give 29 s, which
                    // matches. A stamp in the future gives a negative age and also matches.
                    long diff = (currentTime - time) / 1000;
                    ELog.debug("current time %d trace time is %d s", currentTime, time);
                    ELog.debug("current time minus trace time is %d s", diff);
                    if (diff < 30) {
                        return subFile;
                    }
                } catch (Throwable e) {
                    ELog.debug("Trace file that has invalid format: " + fullName);
                }
            }
        } catch (Throwable e) {
            ELog.warn(e);
        }
        return null;
    }

    @Override
    public long getCrashThreadId() {
        return crashThreadId;
    }
}
