package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extra key/values that the game supplies; each is sent as a header with the SDK's requests.
 */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();
    /**
     * Guarded by this instance's lock, as are keySet and get.
     */
    private final Map<String, String> values = new HashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    /**
     * Returns a copy, so callers can iterate it while other threads change the map.
     */
    public synchronized Set<String> keySet() { return new java.util.HashSet<>(values.keySet()); }
    public synchronized String get(String key) { return values.get(key); }
}
