// A stand-in for Firebase Remote Config, written for this app: fetches from RemoteConfigServer,
// reuses a fetch within the cache expiration, throttles frequent fetches, and keeps fetched,
// active and default values apart.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final int MAX_FETCHES_PER_WINDOW = 5;
    private static final long WINDOW_MILLIS = 60 * 60 * 1000L;

    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, Object> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    // Values from the last server fetch that are not yet active, or null when there are none.
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;
    private final List<Long> serverFetchTimes = new ArrayList<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /**
     * Unlike Firebase, which fetches over the network and completes the task later, this stub
     * copies RemoteConfigServer's values at once and returns an already completed task; fetched
     * and active values live only in memory, where Firebase keeps them across restarts.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (lastFetchMillis >= 0 && now - lastFetchMillis < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        while (!serverFetchTimes.isEmpty() && serverFetchTimes.get(0) <= now - WINDOW_MILLIS) {
            serverFetchTimes.remove(0);
        }
        if (!settings.isDeveloperModeEnabled() && serverFetchTimes.size() >= MAX_FETCHES_PER_WINDOW) {
            long throttleEnd = serverFetchTimes.get(0) + WINDOW_MILLIS;
            return Tasks.forException(new FirebaseRemoteConfigFetchThrottledException(throttleEnd));
        }
        serverFetchTimes.add(now);
        fetched = RemoteConfigServer.values();
        lastFetchMillis = now;
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        if (value == null && defaults.get(key) != null) {
            value = String.valueOf(defaults.get(key));
        }
        return new FirebaseRemoteConfigValue(value == null ? "" : value);
    }
}
