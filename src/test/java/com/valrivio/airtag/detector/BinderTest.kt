/*
 * Checks that the device list shows each scanned device's name and distance, and that tapping a
 * row opens the detail screen for that same item. Also checks that AdRecordItem gives the raw
 * bytes, hex and character forms of a record.
 */
package com.valrivio.airtag.detector

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.bluetoothlelib.device.adrecord.AdRecord
import com.valrivio.airtag.detector.ui.common.Navigation
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewBinderCore
import com.valrivio.airtag.detector.ui.details.recyclerview.model.AdRecordItem
import com.valrivio.airtag.detector.ui.main.DeviceRecyclerAdapter
import com.valrivio.airtag.detector.ui.main.recyclerview.binder.LeDeviceBinder
import com.valrivio.airtag.detector.ui.main.recyclerview.holder.LeDeviceHolder
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BinderTest {
    @Test
    fun deviceListShowsNameAndDistanceAndTapOpensDetail() {
        val activity = startApp()
        val scan = navHostFragment(activity).requireView().findViewById<Button>(R.id.btAction)
        scan.performClick(); idle()
        advert("AA:AA:AA:AA:AA:01", -84, AIRTAG_ADVERT)
        advert("AA:AA:AA:AA:AA:02", -59, OTHER_ADVERT, "Tile")
        scan.performClick(); idle()
        // Takes the activity started by the second click off the queue, so the later
        // nextStartedActivity check sees only the one that the row tap starts.
        shadowOf(activity).nextStartedActivity
        val items = DevicesReportManager.getInstance().itemList

        // Builds its own adapter with a single binder, so every item gets the report-row layout
        // and LeDeviceHolder.
        val core = RecyclerViewBinderCore()
        core.add(LeDeviceBinder(activity, Navigation(activity)), R.layout.item_report_list_layout, ::LeDeviceHolder)
        val adapter = DeviceRecyclerAdapter(core)
        adapter.setData(items)
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.findViewById<ViewGroup>(android.R.id.content).addView(list)
        // Measuring and laying out by hand makes the RecyclerView create its rows, since no frame
        // pass runs in the test.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The expected order puts the -59 device first at 1.00m and the -84 device second at
        // 10.00m.
        assertEquals(listOf("Tile 1.00m", "AirTag 10.00m"), rows.map {
            it.findViewById<TextView>(R.id.tvName).text.toString() + " " + it.findViewById<TextView>(R.id.tvDistance).text
        })

        rows[1].performClick()
        assertEquals(ReportDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Navigation hands the tapped row's own item object to DevicesReportManager.
        assertSame(items[1], DevicesReportManager.getInstance().currentItem)
    }

    @Test
    fun adRecordItemGivesBytesHexAndChars() {
        val bytes = hex("1E FF 4C 00 41 7F 20 7E")
        val item = AdRecordItem("Data", AdRecord(bytes))
        assertArrayEquals(bytes, item.data)
        assertEquals("1E, FF, 4C, 00, 41, 7F, 20, 7E", item.dataAsString)
        // Traced through toCharString, 4C, 41, 20 and 7E print as L, A, space and ~, while 1E, FF,
        // 00 and 7F fall outside ' '..'~' and become dots.
        assertEquals("..L.A. ~", item.dataAsChars)
        val empty = AdRecordItem("None", AdRecord(null))
        assertEquals(listOf(0, "", ""), listOf(empty.data.size, empty.dataAsString, empty.dataAsChars))
    }
}
