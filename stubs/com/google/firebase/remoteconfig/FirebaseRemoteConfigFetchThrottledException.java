// A stand-in for Firebase Remote Config's throttling exception, written for this app.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    private final long throttleEndTimeMillis;

    FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        super("Fetch throttled until " + throttleEndTimeMillis);
        this.throttleEndTimeMillis = throttleEndTimeMillis;
    }

    public long getThrottleEndTimeMillis() {
        return throttleEndTimeMillis;
    }
}
