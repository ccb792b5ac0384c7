// A stand-in for the Firebase Remote Config server, written for this app: it holds the values its
// caller last put into it, and FirebaseRemoteConfig.fetch reads them from here.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigServer {
    private static final Map<String, String> sValues = new HashMap<>();

    private RemoteConfigServer() {}

    public static synchronized void put(String key, String value) {
        sValues.put(key, value);
    }

    public static synchronized void clear() {
        sValues.clear();
    }

    static synchronized Map<String, String> values() {
        return new HashMap<>(sValues);
    }
}
