/*
 * Sets up analytics and remote config at start, then logs named events through FirebaseManager's
 * analytics builder.
 */
package com.common.basesdk.report;

import android.content.Context;

/**
 * The app's events, reported through FirebaseManager.
 */
public class ReportManager {

    /**
     * Called by the application at start, before any screen reports an event.
     */
    public static void init(Context context) {
        FirebaseManager.AnalyticsBuilder.createAnalytics(context);
        FirebaseManager.RemoteConfigBuilder.createRemoteConfig(context);
    }

    /**
     * The second argument passed on is always null, so a caller can report only an event name.
     */
    public static void reportEvent(String event) {
        FirebaseManager.AnalyticsBuilder.logEvent(event, null);
    }
}
