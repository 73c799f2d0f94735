// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash.jni;

import com.dravovik.crashsight.crashreport.crash.CrashDetailBean;

import java.util.Map;

/** The callbacks the native crash library calls through JNI. */
public interface NativeExceptionHandler {
    CrashDetailBean packageCrashDatas(String processName, String threadName, long exceptionTime, String exceptionType,
                                      String exceptionAddr, String exceptionStack, String monoStack,
                                      String sendingCrashTypeName, String sendingProcName, String natTombName,
                                      String sysLogInfo, String jniLog, String nativeVersion, byte[] rqdUserLog,
                                      Map<String, String> rqdUserMap, boolean needHandleUserCallBack,
                                      boolean hasPendingException, int errno, int stackUsed, int stackSize,
                                      boolean needAllThread);

    void handleNativeException2(int signo, int code, long tradeTimeSec, long tradeTimeMicroSec, String handleInfo,
                                String addrInfo, String sigStack, String sigMonoStack, String natTombName, int sigCode,
                                String sigCodeInfo, int sigPid, int sigUid, int handleRet, String handleRetInfo,
                                String rqdVersion, String[] userKeyValue, int errno, int stackUsed, int stackSize,
                                boolean needAllThread);

    void handleAnr(int processId);

    void handleCustomAnr();

    void testThreadNameFromJni();

    long getCrashThreadId();
}
