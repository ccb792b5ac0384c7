/*
 * Exercises the FirebaseManager builders under Robolectric. Analytics calls are checked through
 * the FirebaseManager log tag. Remote-config fetches run against RemoteConfigServer, whose values
 * each test sets before fetching. The config singleton and the builder's copy of it are static, so
 * freshRemoteConfig clears both and the server before each test and creates the config again,
 * making the asset defaults the starting values. Fetch results arrive through callbacks, so the
 * tests drive the main looper with idle until those callbacks have run.
 */
package com.valrivio.airtag.detector

import android.os.Bundle
import android.os.Looper
import com.common.basesdk.report.FirebaseManager.AnalyticsBuilder
import com.common.basesdk.report.FirebaseManager.OnFetchCompleteListener
import com.common.basesdk.report.FirebaseManager.RemoteConfigBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.RemoteConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before // the config instance and FirebaseManager's copy of it outlive a test
    fun freshRemoteConfig() {
        // Clears the static field by reflection; the setup throws NoSuchFieldException if the
        // field is missing under that name.
        FirebaseRemoteConfig::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        RemoteConfigBuilder::class.java.getDeclaredField("mFirebaseRemoteConfig").apply { isAccessible = true }.set(null, null)
        RemoteConfigServer.clear()
        RemoteConfigBuilder.createRemoteConfig(app)
    }

    /**
     * Returns the flag the fetch callback passed, or null if the callback had not run once the
     * main looper was drained.
     */
    private fun fetch(): Boolean? {
        var changed: Boolean? = null
        RemoteConfigBuilder.fetch { changed = it }
        idle()
        return changed
    }
    private fun value() = RemoteConfigBuilder.getValue("free_sound_times").asString()

    @Test // ReportManager.reportEvent's events are checked by DrawerTest
    fun analyticsCallsReachTheHost() {
        val activity = startApp()
        // Reads the private static field to check that the builder holds the application's own
        // analytics instance.
        val analytics = AnalyticsBuilder::class.java.getDeclaredField("mFirebaseAnalytics").apply { isAccessible = true }
        assertSame(FirebaseAnalytics.getInstance(app), analytics.get(null))
        AnalyticsBuilder.logEvent("select_content", Bundle().apply { putString("item_id", "nav_find") })
        AnalyticsBuilder.setUserProperty("flavour", "free")
        AnalyticsBuilder.setCurrentScreen(activity, "Home")
        AnalyticsBuilder.setAnalyticsCollectionEnabled(false)
        idle()
        val logged = ShadowLog.getLogsForTag("FirebaseManager").map { it.msg }
        // Each call must appear word for word among the tag's messages, prefixed with "call "; a
        // Bundle appears in its toString form.
        for (call in listOf("logEvent(): key=select_content, value=Bundle[{item_id=nav_find}]",
                "setUserProperty(): key=flavour, value=free", "setCurrentScreen(): screenName=Home",
                "setAnalyticsCollectionEnabled(): enabled=false")) assertTrue(call, "call $call" in logged)
    }

    @Test
    fun fetchActivatesServerValuesOverTheAssetDefaults() {
        // Before any fetch the value comes from the defaults, and a key with no default reads as
        // an empty string.
        assertEquals("3", value())
        assertEquals("", RemoteConfigBuilder.getValue("no_such_key").asString())
        RemoteConfigServer.put("free_sound_times", "5")
        // The server's 5 differs from the default 3; the fetch reports true and activates it.
        assertEquals(true, fetch())
        assertEquals("5", value())
        RemoteConfigServer.put("free_sound_times", "6")
        assertEquals(false, fetch()) // within the hour's cache
        assertEquals("5", value())
    }

    @Test
    fun aThrottledFetchReportsItsFailure() {
        // With a zero cache interval every fetch goes to the server. The callback gives true for
        // the first five, and the sixth is refused with the throttling message. So the server's 7
        // is never activated and the value stays at the default 3.
        RemoteConfigBuilder.setsCacheExpiration(0)
        repeat(5) { assertEquals(true, fetch()) }
        RemoteConfigServer.put("free_sound_times", "7")
        assertEquals(false, fetch())
        assertEquals("3", value())
        assertTrue(ShadowLog.getLogsForTag("FirebaseManager").any { it.msg.contains("You must fetch data after") })
    }

    @Test
    fun fetchParamsHandsOverTheValueFetchedOffTheMainThread() {
        RemoteConfigServer.put("free_sound_times", "9")
        var prepared = false
        var result: FirebaseRemoteConfigValue? = null
        var onMain = false
        // onPrepareFetch runs before fetchParams returns; onComplete is awaited below by polling.
        RemoteConfigBuilder.fetchParams("free_sound_times", object : OnFetchCompleteListener() {
            override fun onPrepareFetch() { prepared = true }
            override fun onComplete(value: FirebaseRemoteConfigValue?) {
                result = value
                onMain = Looper.myLooper() == Looper.getMainLooper()
            }
        })
        assertTrue(prepared)
        var tries = 0
        // Polls up to 500 times at 10 ms, about 5 s, draining the main looper each round so a
        // completion posted there can run.
        while (result == null && tries++ < 500) { idle(); Thread.sleep(10) }
        assertEquals("9", result?.asString())
        // Records whether the listener ran on the main looper's thread.
        assertTrue(onMain)
    }

    @Test // a call from the main thread does not wait while an earlier one's fetch waits for it
    fun fetchParamsDoesNotBlockTheMainThreadWhileAnotherFetches() {
        val results = mutableListOf<String?>()
        val listener = object : OnFetchCompleteListener() {
            override fun onComplete(value: FirebaseRemoteConfigValue?) { results += value?.asString() }
        }
        RemoteConfigBuilder.fetchParams("free_sound_times", listener)
        var tries = 0 // until the first fetch's completion waits on the main thread
        // isIdle turns false once the first call has queued work on the main looper, which nothing
        // runs until idle is called.
        while (shadowOf(Looper.getMainLooper()).isIdle && tries++ < 500) Thread.sleep(10)
        val start = System.currentTimeMillis()
        RemoteConfigBuilder.fetchParams("free_sound_times", listener)
        // The second call must return within 5 s while that queued main-looper work is still
        // unrun.
        assertTrue(System.currentTimeMillis() - start < 5000)
        tries = 0
        while (results.size < 2 && tries++ < 500) { idle(); Thread.sleep(10) }
        // Both listeners receive the default 3, because the server was cleared before the test.
        assertEquals(listOf("3", "3"), results)
    }
}
