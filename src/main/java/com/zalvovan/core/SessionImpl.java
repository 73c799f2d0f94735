package com.zalvovan.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The session's state: the GMC2 values fetched at createSession and the signed-in player's data.
 */
public class SessionImpl {
    private static final SessionImpl instance = new SessionImpl();

    private final Map<String, String> urls = new HashMap<>();
    private String countryCode;
    private String region;
    private String clientIP;
    private Map<String, String> zalvovanSDeviceInfo;
    private final Map<String, String> commonCookies = new HashMap<>();
    /** Work that waits for the session's initialization; drained when it ends, whether it succeeded or not. */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private SessionStatus status = SessionStatus.NONE;
    private String playerID;
    private String gameToken;
    private String deviceKey;
    private String world;
    private String joinedCountryCode;

    public static SessionImpl getInstance() {
        return instance;
    }

    /** A GMC2 value, or null when the settings lack it. */
    public String getUrl(String key) {
        synchronized (urls) {
            return urls.get(key);
        }
    }

    public String getCountryCode() { return countryCode; }
    public String getRegion() { return region; }
    public String getClientIP() { return clientIP; }
    public Map<String, String> getZalvovanSDeviceInfo() { return zalvovanSDeviceInfo; }
    public Map<String, String> getCommonCookies() { return commonCookies; }
    public Queue<Runnable> getQueue() { return queue; }
    public SessionStatus getStatus() { return status; }
    public String getPlayerID() { return playerID; }
    public String getGameToken() { return gameToken; }
    public String getDeviceKey() { return deviceKey; }
    public String getWorld() { return world; }
    public String getJoinedCountryCode() { return joinedCountryCode; }
}
