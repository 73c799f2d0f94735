// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.crash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** One crash report; CrashHandlerHelper stores its public fields as a JSON file. */
public class CrashDetailBean {
    public String crashId;
    public int type, errno, stackUsed, stackSize, pthreadKeyCount, userSceneTag, serverSceneTag;
    public long exceptionTime, totalRam, totalRom, totalSdcard, availRam, availRom, availSdcard, launchTime;
    public boolean isFrontProcess;
    public String deviceId, crashProductVersion, crashCountry, userId, exceptionType, exceptionMsg, exceptionAddr,
            exceptionStack, exceptionMonoStack, stackHash, processName, threadName, romId, nativeTombPath,
            nativeMinidumpPath, nativeStackTracePath, crashInfos, backupRecordPath, sysLog, jniLog,
            sendingProcessName, sendingType, nativeRqdVersion, userSceneTagStr, screenShotPath;
    public Map<String, String> allThreadStacks = new HashMap<>(), userKeyValue, serverKeyValue, pluginList;
    public byte[] userLog;
    public ArrayList<String> soList;
}
