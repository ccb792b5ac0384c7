/*
 * Drives the detail screen end to end under Robolectric, starting from a scan of two devices and
 * the report list. It checks the fields the screen shows, how renames persist, and how a sound
 * request passes through BluetoothLeSoundService's GATT steps. It also checks which errors raise
 * which toasts, when the free-use tips appear, and how ignoring a device keeps it off later lists.
 * The helpers keep Android's activity order: the report screen pauses before the detail screen is
 * built, and the report screen resumes only after the detail screen is destroyed.
 */
package com.valrivio.airtag.detector

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.basesdk.view.BaseFragDialog
import com.valrivio.airtag.bluetoothlelib.util.ByteUtils
import com.valrivio.airtag.detector.services.BluetoothLeSoundService
import com.valrivio.airtag.detector.ui.main.recyclerview.model.RenameRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity
import com.valrivio.airtag.detector.ui.main.ui.report.ReportActivity
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Only TAG advertises AIRTAG_ADVERT; OTHER sends OTHER_ADVERT.
 */
private const val TAG = "AA:AA:AA:AA:AA:01"
private const val OTHER = "AA:AA:AA:AA:AA:02"

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * JUnit builds a fresh instance for each test, so each test starts the app anew.
     */
    private val home = startApp()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow records the GATT connections that the sound service opens to TAG, and lets the
     * test drive their state.
     */
    private val tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG)
    private lateinit var report: ActivityController<ReportActivity>
    private lateinit var detail: ActivityController<ReportDetailActivity>

    init { // as Android does: unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    private fun scanAndReport() {
        val button = navHostFragment(home).requireView().findViewById<Button>(R.id.btAction)
        button.performClick(); idle()
        advert(TAG, -84, AIRTAG_ADVERT)
        advert(OTHER, -84, OTHER_ADVERT)
        button.performClick()
        // The report screen is built from the intent that the second click started.
        report = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle(600)
    }

    private fun rowViews(): List<View> {
        val list = report.get().findViewById<RecyclerView>(R.id.rcvReport)
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Maps each row's address to its shown name; a repeated address would keep the last row's
     * name.
     */
    private fun rows() = rowViews().associate { it.text(R.id.tvMac) to it.text(R.id.tvName) }

    private fun open(address: String) {
        rowViews().first { it.text(R.id.tvMac) == address }.performClick()
        report.pause()
        detail = Robolectric.buildActivity(ReportDetailActivity::class.java, shadowOf(report.get()).nextStartedActivity).setup()
        idle()
    }

    private fun leave() {
        detail.pause().stop().destroy()
        // The report screen resumes only after the detail screen is destroyed, which is the point
        // where the rename test expects names to be saved.
        report.resume(); idle(600)
    }

    private fun text(id: Int) = detail.get().window.decorView.text(id)
    private fun tap() { detail.get().findViewById<View>(R.id.fabAlarm).performClick(); idle() }
    /**
     * True while any LE scan callback is registered with the shadow adapter.
     */
    private fun scanning() = shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isNotEmpty()
    /**
     * Null when there is no dialog, or more than one.
     */
    private fun dialog() = detail.get().supportFragmentManager.fragments.filterIsInstance<BaseFragDialog>().singleOrNull()
    private fun ok() = dialog()!!.requireView().findViewById<TextView>(R.id.tvOk)
    private fun bindableService() {
        val service = Robolectric.setupService(BluetoothLeSoundService::class.java)
        // Routes bindService for BluetoothLeSoundService to the binder of a real service instance,
        // so the detail screen talks to the actual service code.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeSoundService::class.java), service.onBind(null))
    }

    @Test
    fun locateFollowsOnlyThatDevice() {
        scanAndReport()
        open(TAG)
        assertEquals(listOf("AirTag", "Unbonded", TAG, ByteUtils.byteArrayToHexString(AIRTAG_ADVERT), "10.00m"),
            listOf(R.id.tvName, R.id.tvState, R.id.tvAddress, R.id.tvRecord, R.id.message).map(::text))
        // An OTHER advert must not move the distance shown for TAG, while a TAG advert at -34
        // changes it to 1.00m.
        advert(OTHER, -34, OTHER_ADVERT)
        assertEquals("10.00m", text(R.id.message))
        advert(TAG, -34, AIRTAG_ADVERT)
        assertEquals("1.00m", text(R.id.message))
    }

    @Test
    fun aChangedNameIsSavedOnLeavingAndShownAfterwards() {
        fun records() = LitePal.where("address == ?", TAG).find(RenameRecord::class.java, true).map { it.name }
        scanAndReport()
        open(TAG); leave()
        // Opening and leaving without an edit stores no RenameRecord.
        assertEquals(listOf<String>(), records())
        open(TAG); detail.get().findViewById<EditText>(R.id.tvName).setText("Keys"); leave()
        assertEquals("Keys", rows()[TAG])
        open(TAG)
        assertEquals("Keys", text(R.id.tvName))
        detail.get().findViewById<EditText>(R.id.tvName).setText("Bag"); leave()
        // A second rename leaves one record holding the new name, not two records.
        assertEquals(listOf("Bag"), records())
        assertEquals("Bag", rows()[TAG])
    }

    @Test
    fun playSoundAsksTheAirTagOverGatt() {
        scanAndReport()
        open(TAG)
        bindableService()
        tap()
        assertEquals("AirTag connecting...", ShadowToast.getTextOfLatestToast())
        // Scanning is expected to stop while the connection is being made.
        assertFalse(scanning())
        val gatt = shadowOf(tag).bluetoothGatts.single()
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        assertEquals("Sounds start playing...", ShadowToast.getTextOfLatestToast())
        val service = BluetoothGattService(BluetoothLeSoundService.AIRTAG_SOUND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BluetoothLeSoundService.AIRTAG_SOUND_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // The service must be discoverable before discovery runs; otherwise getService returns
        // null and onServicesDiscovered broadcasts EVENT_FAILED.
        shadowOf(gatt).addDiscoverableService(service)
        gatt.discoverServices() // the AirTag answers the discovery the service asked for
        idle()
        // The bytes written match PLAY_SOUND_COMMAND, and scanning is expected to be running again
        // afterwards.
        assertArrayEquals(byteArrayOf(0xAF.toByte()), shadowOf(gatt).latestWrittenBytes)
        assertTrue(scanning())
    }

    @Test
    fun leavingWhileConnectingReleasesTheService() {
        scanAndReport()
        open(TAG); bindableService(); tap()
        leave()
        // Leaving unbinds the service, and onUnbind closes the GATT connection that the service
        // held.
        assertEquals(listOf<Any>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun withNoDeviceTheDetailScreenCloses() {
        // Built from a plain intent with no row tap, so no item is chosen and the screen is
        // expected to finish at once.
        assertTrue(Robolectric.buildActivity(ReportDetailActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun soundErrorsShowTheirToasts() {
        scanAndReport()
        // No service is made bindable here, so the expected toast comes from the device check
        // alone.
        open(OTHER); tap()
        assertEquals("Current device is not an AirTag.", ShadowToast.getTextOfLatestToast())
        leave()
        open(TAG); bindableService(); tap()
        // In onConnectionStateChange a failed status wins over the new state, so this broadcasts
        // EVENT_FAILED and not ACTION_GATT_DISCONNECTED.
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals("AirTag connects failed", ShadowToast.getTextOfLatestToast())
        assertTrue(scanning())
    }

    @Test
    fun theFourthFreeUseShowsTheTips() {
        scanAndReport()
        open(TAG); bindableService()
        repeat(4) { tap() } // three real uses, then the fourth
        // The fourth tap brings up the tips dialog with a Yes button instead of playing the sound.
        assertEquals("Yes", ok().text)
        ok().performClick()
        idle()
        val store = shadowOf(detail.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("play.google.com", store.data!!.host)
        // Only the three real uses are counted; the fourth tap does not raise free_sound_times.
        assertEquals(3, SharedPreferencesUtil.getInstance().getInt("free_sound_times", 0))
    }

    @Test
    fun ignoreWarnsOnceThenKeepsTheDeviceOut() {
        scanAndReport()
        open(TAG)
        shadowOf(detail.get()).clickMenuItem(R.id.menu_ignore); idle()
        assertEquals("Ignore", ok().text)
        ok().performClick(); idle()
        assertTrue(detail.get().isFinishing)
        leave()
        // TAG drops out of the open report list at once.
        assertEquals(setOf(OTHER), rows().keys)
        report.pause().stop().destroy()
        scanAndReport()
        // A fresh scan still leaves TAG out, so the ignore lasts beyond the report screen that was
        // closed.
        assertEquals(listOf(OTHER), DevicesReportManager.getInstance().itemList.map { it.device.address })
        assertEquals(setOf(OTHER), rows().keys)
        open(OTHER)
        shadowOf(detail.get()).clickMenuItem(R.id.menu_ignore); idle()
        // The second ignore shows no dialog and closes the screen directly.
        assertEquals(null, dialog())
        assertTrue(detail.get().isFinishing)
    }
}
