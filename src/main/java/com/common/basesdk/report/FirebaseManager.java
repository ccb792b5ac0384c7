/*
 * Wraps Firebase Remote Config and Analytics behind static holder classes whose state is shared
 * across the process. RemoteConfigBuilder.createRemoteConfig must run first: it gets the Remote
 * Config singleton, applies settings, loads defaults from an asset XML and sets the cache
 * expiration; fetch, getValue and fetchParams throw IllegalStateException before that. fetch
 * activates new values and reports through OnFetchListener. fetchParams runs a blocking fetch on
 * an AsyncTask worker and hands the resulting value to OnFetchCompleteListener. AnalyticsBuilder
 * likewise needs createAnalytics before its forwarding methods.
 */
package com.common.basesdk.report;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FirebaseManager{
    private static final String TAG = FirebaseManager.class.getSimpleName();

    /**
     * These empty subclasses make the Firebase event and parameter name constants reachable
     * through FirebaseManager's own nested names.
     */
    public static class FirebaseAnalyticsEvent extends FirebaseAnalytics.Event{}
    public static class FirebaseAnalyticsParam  extends FirebaseAnalytics.Param{}

    public static class RemoteConfigBuilder{
        private static final boolean DEBUG = true;
        /**
         * Seconds, as Remote Config's fetch expects; 3600 means cached values younger than one
         * hour are reused.
         */
        private static final long CACHE_EXP = 3600;
        /**
         * Passed to every fetch; set by createRemoteConfig and replaceable through
         * setsCacheExpiration.
         */
        private static long sCacheExpiration;
        private static boolean isInited;

        private static FirebaseRemoteConfig mFirebaseRemoteConfig;
        public static void createRemoteConfig(Context context) {
            // The null check turns later calls into no-ops, so only the first caller's context
            // supplies the asset defaults.
            if(mFirebaseRemoteConfig == null){
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings
                        .Builder()
                        .setDeveloperModeEnabled(false) // You can enable developer mode to retrieve values and activate them quicker without any throttling.
                        .build();
                mFirebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);
                // Defaults are installed before any fetch, so getValue returns the asset values
                // until fetched values are activated.
                Map<String, Object> firebaseDefaultMap = readXmlDefaults(context, "remote_config_defaults.xml");

                mFirebaseRemoteConfig.setDefaults(firebaseDefaultMap);

                sCacheExpiration = CACHE_EXP;

                // If the active settings report developer mode, the expiration drops to 0 so each
                // fetch skips the cache.
                if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                    sCacheExpiration = 0;
                }
                Log.i(TAG, "Obtain the Remote Config instance: " + mFirebaseRemoteConfig);
                // Set last, so the guards pass only once the instance has both its settings and
                // its defaults.
                isInited = true;
            }
        }

        /**
         * Expects <entry> elements, each holding <key> and <value>, and stores every value as a
         * String, e.g. <entry><key>a</key><value>1</value></entry> gives {"a"="1"}. A missing
         * asset, malformed XML or an entry lacking either tag throws. That exception is swallowed,
         * so the map holds only the entries read before it, and may be empty.
         */
        static Map<String, Object> readXmlDefaults (Context context, String assetFileName) {
            Map<String, Object> map = new HashMap<>();
            try (InputStream is = context.getAssets().open(assetFileName)) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Entity references stay as nodes and are not replaced by their text.
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(is);
                Element element = doc.getDocumentElement();
                // Matches <entry> at any depth below the root, not only direct children.
                NodeList nodeList = element.getElementsByTagName("entry");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element entry = (Element) nodeList.item(i);
                    String key = entry.getElementsByTagName("key").item(0).getTextContent();
                    String value = entry.getElementsByTagName("value").item(0).getTextContent();
                    // Pairs whose key or value is empty are dropped, so such keys keep no default.
                    if (key != null && !"".equals(key) && value != null && !"".equals(value)) {
                        map.put(key, value);
                    }
                }
            } catch (Exception e) {
            }
            return map;
        }

        /**
         * Takes effect on the next fetch; a first createRemoteConfig call made afterwards
         * overwrites it with CACHE_EXP.
         */
        public static void setsCacheExpiration(long cacheExpiration) {
            RemoteConfigBuilder.sCacheExpiration = cacheExpiration;
        }

        /**
         * Asynchronous; the listener receives true only when the fetch succeeded and
         * activateFetched reported newly activated values.
         */
        public static void fetch(final OnFetchListener listener){
            if(!isInited)throw new IllegalStateException("You must call createRemoteConfig method first!");
            mFirebaseRemoteConfig.fetch(sCacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            boolean activateFetched = false;
                            if (task.isSuccessful()) {
                                activateFetched = mFirebaseRemoteConfig.activateFetched();
                                Log.d(TAG, "[FirebaseRemoteConfig] call onComplete(): activateFetched=" + activateFetched);
                            } else {
                                Exception exception = task.getException();
                                Log.e(TAG, "task error message: ", exception);
                                if(exception instanceof FirebaseRemoteConfigFetchThrottledException){
                                    long now = System.currentTimeMillis();
                                    FirebaseRemoteConfigFetchThrottledException ex = (FirebaseRemoteConfigFetchThrottledException) exception;
                                    // Integer division truncates, e.g. throttle end 1,000,030,500
                                    // ms minus now 1,000,000,000 ms gives 30,500 ms, logged as 30
                                    // s.
                                    long wait = (ex.getThrottleEndTimeMillis() - now) / 1000;
                                    Log.w(TAG, "WTF!!! You must fetch data after " + wait + "s.");
                                }
                            }

                            // Reached on both success and failure, so the listener hears back on
                            // every completed task.
                            listener.onFetchComplete(activateFetched);
                        }
                    });
        }

        /**
         * Returns the active value, or the asset default if nothing fetched has been activated.
         */
        public static FirebaseRemoteConfigValue getValue(String key){
            if(!isInited)throw new IllegalStateException("You must call init method first!");

            return mFirebaseRemoteConfig.getValue(key);
        }

        /**
         * This is synchronized on the class, so only one blocking fetch runs at a time.
         */
        private synchronized static FirebaseRemoteConfigValue fetchParamsSync(final String key)
                throws Exception{
            // The wait below blocks the thread, and Task completion listeners run on the main
            // thread by default, so waiting there would never see the countdown.
            if(Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Can not run on main thread.");
            // Released by the completion listener once the fetch and any activation have finished.
            final CountDownLatch latch = new CountDownLatch(1);
            mFirebaseRemoteConfig.fetch(sCacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            boolean activateFetched = false;
                            if (task.isSuccessful()) {
                                activateFetched = mFirebaseRemoteConfig.activateFetched();
                            }
                            Log.d(TAG, "[FirebaseRemoteConfig] call onComplete(): activateFetched=" + activateFetched);
                            latch.countDown();
                        }
                    });
            // Waits at most 15 seconds and ignores whether the wait timed out, so after a timeout
            // the current active value, possibly the default, is returned.
            latch.await(15, TimeUnit.SECONDS);
            return mFirebaseRemoteConfig.getValue(key);
        }
        /**
         * onPrepareFetch runs on the calling thread before the worker starts, the blocking fetch
         * runs on the worker, and onComplete runs on the main thread.
         */
        public static void fetchParams(final String key, final OnFetchCompleteListener listener){
            if(!isInited)throw new IllegalStateException("You must call createRemoteConfig method first!");
            new AsyncTask<String, Void, FirebaseRemoteConfigValue>(){
                @Override
                protected void onPreExecute() {
                    Log.d(TAG, "call onPrepareFetch()");
                    listener.onPrepareFetch();
                }

                @Override
                protected FirebaseRemoteConfigValue doInBackground(String... params) {
                    try {
                        return fetchParamsSync(params[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Null reaches onComplete whenever the blocking fetch threw.
                    return null;
                }

                @Override
                protected void onPostExecute(FirebaseRemoteConfigValue firebaseRemoteConfigValue) {
                    Log.d(TAG, "call onComplete(): " + firebaseRemoteConfigValue);
                    listener.onComplete(firebaseRemoteConfigValue);
                }
            }.execute(key);
        }
    }

    public static class AnalyticsBuilder{
        private static final boolean DEBUG = true;
        private static boolean isInited;

        private static FirebaseAnalytics mFirebaseAnalytics;

        /**
         * The null check makes repeated calls no-ops, keeping the instance obtained from the first
         * context.
         */
        public static void createAnalytics(Context context) {
            if(mFirebaseAnalytics == null){
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Log.i(TAG, "Obtain the Analytics instance: " + mFirebaseAnalytics);
                isInited = true;
            }
        }

        public static void setUserProperty(String key, String value) {
            // Logging comes before the guard, so calls made before initialisation are still logged
            // before they throw.
            Log.d(TAG, "call setUserProperty(): key=" + key + ", value=" + value);
            if(!isInited)throw new IllegalStateException("You must call createAnalytics method first!");
            mFirebaseAnalytics.setUserProperty(key, value);
        }

        public static void logEvent(String key, Bundle value) {
            Log.d(TAG, "call logEvent(): key=" + key + ", value=" + value);
            if(!isInited)throw new IllegalStateException("You must call createAnalytics method first!");
            mFirebaseAnalytics.logEvent(key, value);
        }

        public static void setCurrentScreen(Activity activity, String screenName){
            Log.d(TAG, "call setCurrentScreen(): screenName=" + screenName);
            if (!isInited)
                throw new IllegalStateException("You must call createAnalytics method first!");
            // Passing null keeps Analytics' own choice of screen class instead of overriding it.
            mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
        }
        public static void setAnalyticsCollectionEnabled(boolean enabled){
            Log.d(TAG, "call setAnalyticsCollectionEnabled(): enabled=" + enabled);
            if (!isInited)
                throw new IllegalStateException("You must call createAnalytics method first!");
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * changed carries activateFetched's result and is false on any failed fetch.
     */
    public interface OnFetchListener {
        void onFetchComplete(boolean changed);
    }

    /**
     * Abstract class rather than interface so onPrepareFetch stays optional while onComplete must
     * be implemented; onComplete may receive null.
     */
    public abstract static class OnFetchCompleteListener {
        protected void onPrepareFetch(){}
        protected abstract void onComplete(FirebaseRemoteConfigValue remoteConfigValue);
    }
}
