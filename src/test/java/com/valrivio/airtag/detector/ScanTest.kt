/*
 * Drives Home's scan button and feeds adverts through TestSupport's advert, which calls every
 * registered LE scan callback. It then reads the counters, state label and device list that
 * HomeFragment shows, with each row giving an address and a distance. Stopping a scan that found
 * devices opens ReportActivity and leaves the devices in DevicesReportManager's shared list. Tests
 * that disable BLE or deny location do so after startApp, which grants both.
 */
package com.valrivio.airtag.detector

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity
import com.valrivio.airtag.detector.ui.main.ui.home.HomeFragment
import com.valrivio.airtag.detector.ui.main.ui.report.ReportActivity
import com.valrivio.airtag.detector.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val activity = startApp()
    private val home = navHostFragment(activity) as HomeFragment
    private fun text(id: Int) = home.requireView().findViewById<TextView>(id).text.toString()
    /**
     * One click toggles the scan, from SCAN to STOP or back; idle runs what the click posted.
     */
    private fun press() {
        home.requireView().findViewById<Button>(R.id.btAction).performClick()
        idle()
    }
    private fun rows(): List<String> {
        val list = home.requireView().findViewById<RecyclerView>(R.id.rcvRecord)
        // Laid out by hand so the RecyclerView creates its rows; a 5000-pixel height holds all of
        // them.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.tvMac).text.toString() + " " + row.findViewById<TextView>(R.id.tvDistance).text
        }
    }

    @Test
    fun scanCountsDevicesNearestFirstAndStopOpensReport() {
        press()
        assertEquals("STOP", home.requireView().findViewById<Button>(R.id.btAction).text)
        advert("AA:AA:AA:AA:AA:01", -84, AIRTAG_ADVERT)
        advert("AA:AA:AA:AA:AA:02", -59, OTHER_ADVERT)
        assertEquals("2 devices found", text(R.id.message))
        assertEquals("1 suspicious devices", text(R.id.tvSus))
        // Nearest first: the test expects -59 to read 1.00m and -84 to read 10.00m.
        assertEquals(listOf("AA:AA:AA:AA:AA:02 1.00m", "AA:AA:AA:AA:AA:01 10.00m"), rows())
        // The AirTag comes closer: one device per address, its distance from the running average.
        advert("AA:AA:AA:AA:AA:01", -34, AIRTAG_ADVERT)
        assertEquals("2 devices found", text(R.id.message))
        assertEquals("2 suspicious devices", text(R.id.tvSus))
        assertEquals(listOf("AA:AA:AA:AA:AA:01 1.00m", "AA:AA:AA:AA:AA:02 1.00m"), rows())
        // A tapped row opens that device's detail screen.
        home.requireView().findViewById<RecyclerView>(R.id.rcvRecord).getChildAt(1).performClick()
        assertEquals(ReportDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("AA:AA:AA:AA:AA:02", DevicesReportManager.getInstance().currentItem.device.address)

        // Stopping with two suspicious devices shows Warning, unregisters the scan callback and
        // opens the report over the two kept items.
        press()
        assertEquals("Warning", text(R.id.tvState))
        assertEquals("SCAN", home.requireView().findViewById<Button>(R.id.btAction).text)
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
        assertEquals(ReportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(2, DevicesReportManager.getInstance().itemList.size)
    }

    @Test
    fun stateFollowsTheSuspiciousCount() {
        press()
        advert("AA:AA:AA:AA:AA:01", -90, OTHER_ADVERT)
        advert("AA:AA:AA:AA:AA:02", -60, OTHER_ADVERT)
        press()
        // These two adverts give Safe; below, three devices at -50, all counted as suspicious,
        // give Dangerous.
        assertEquals("Safe", text(R.id.tvState))
        press()
        for (i in 1..3) advert("AA:AA:AA:AA:AA:0$i", -50, OTHER_ADVERT)
        assertEquals("3 suspicious devices", text(R.id.tvSus))
        press()
        assertEquals("Dangerous", text(R.id.tvState))
    }

    @Test
    fun ignoredAddressesAreSkipped() {
        Utils.putString(RuntimeEnvironment.getApplication(), DevicesReportManager.IGNORE_KEY, "AA:AA:AA:AA:AA:01")
        press()
        advert("AA:AA:AA:AA:AA:01", -50, AIRTAG_ADVERT)
        advert("AA:AA:AA:AA:AA:02", -70, APPLE_ADVERT)
        assertEquals("1 devices found", text(R.id.message))
        // AA:01 is listed under IGNORE_KEY, so only AA:02 is counted and listed; the test expects
        // -70 to read 2.75m.
        assertEquals(listOf("AA:AA:AA:AA:AA:02 2.75m"), rows())
    }

    @Test
    fun timerEndsTheScanAndNoDeviceGivesItsToast() {
        press(); idle(10000); press() // stopped by hand: its timer does not end the next scan
        // This scan's timer is longer than 35 s and at most 40 s: at 35 s the button still reads
        // STOP, and 5 s later the scan has stopped. Had the first scan's timer survived, it would
        // have fired at most 40 s after the first press, which is 30 s into this scan, and the 35
        // s check would fail.
        press(); idle(35000)
        assertEquals("STOP", text(R.id.btAction))
        idle(5000)
        assertEquals("Safe", text(R.id.tvState))
        // Each of the two stops found no device and showed the toast, and neither started a
        // report.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("No devices found!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deniedPermissionShowsItsToastAndDoesNotScan() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        press()
        // Delivers the denial by hand with request code 1, the code PermissionsManager passes to
        // requestPermissions.
        home.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_not_granted_fine_location), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
    }

    @Test
    fun withoutBleTheScanDoesNotStart() {
        // Turned off after startApp had turned it on, so the press reaches the BLE check.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        press()
        assertEquals("This device does not support BTLE. Cannot scan...", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
    }
}
