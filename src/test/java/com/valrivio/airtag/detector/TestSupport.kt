/*
 * Shared helpers for the Robolectric tests. startApp resets the app's singletons and gives the
 * shadow phone BLE, an enabled adapter and location permission. It then launches the manifest's
 * launcher activity to resumed. advert pushes one scan result into every LE callback the app has
 * registered, and idle drives the paused main looper, optionally advancing its clock, so posted UI
 * work runs before assertions.
 */
package com.valrivio.airtag.detector

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An AirTag's advert: Apple's manufacturer data (FF, 4C, 00) first. */
val AIRTAG_ADVERT = hex("1E FF 4C 00 12 19 10 A1 B2 C3 D4 E5 F6 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 00 01 00")
/** Another Apple device: flags first, Apple's manufacturer data after them. */
val APPLE_ADVERT = hex("02 01 1A 0A FF 4C 00 10 05 0B 1C 8E 2A 5D")
/** A device of another maker. */
val OTHER_ADVERT = hex("02 01 06 03 03 AA FE 11 16 AA FE 10 00 01 02 03")

/**
 * Tokens must be separated by exactly one space. Each is parsed as base 16 and narrowed to a byte,
 * so FF gives 255 and then -1. An empty token, as from a double space, throws
 * NumberFormatException.
 */
fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

/**
 * The singletons live as long as the process; Robolectric makes a new App for each test, so they
 * are made anew too.
 */
fun resetSingletons() {
    for (type in listOf(DevicesReportManager::class.java, SharedPreferencesUtil::class.java)) {
        // Each listed class must declare a static field named instance, or getDeclaredField
        // throws.
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** App is created by the host first; then the manifest's launcher activity. A phone with BLE. */
fun startApp(): FragmentActivity {
    resetSingletons()
    val context = RuntimeEnvironment.getApplication()
    // These defaults let a scan start; tests that check the refusal paths undo one of them after
    // startApp.
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The launch intent comes from the manifest's launcher entry, so the test starts whichever
    // activity that entry names.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<FragmentActivity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * The current destination is the primary navigation fragment of the NavHostFragment's child
 * manager. Either !! throws if the host is missing or nothing has been shown yet.
 */
fun navHostFragment(activity: FragmentActivity): Fragment =
    activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Delivers one advert to the running LE scan, as the radio would. */
fun advert(address: String, rssi: Int, record: ByteArray, name: String? = null) {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBluetoothClass(BluetoothClass(0))
    // Iterates over a copy, so a callback that stops the scan while handling the advert does not
    // change the list being walked.
    for (callback in shadowOf(adapter).leScanCallbacks.toList()) callback.onLeScan(device, rssi, record)
    idle()
}

fun idle(millis: Long = 0) {
    // With 0 it runs only tasks already due; a positive value advances the looper clock by that
    // much, running delayed tasks as they come due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
