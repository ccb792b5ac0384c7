/*
 * Tests the scan report and scan history screens end to end. The scan helper presses Home's action
 * button, delivers adverts and stops, then builds the ReportActivity that Home started, using that
 * intent. Leaving a report through pause, stop and destroy is what stores the scan. The tests then
 * read it back from LitePal as ScanRecord rows with their LeDeviceItem children. Rows are read
 * after a forced measure and layout, as text or as each icon's resource name, so order, filtering
 * and naming compare as plain strings.
 */
package com.valrivio.airtag.detector

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.recyclerview.model.RenameRecord
import com.valrivio.airtag.detector.ui.main.recyclerview.model.ScanRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.report.ReportActivity
import com.valrivio.airtag.detector.ui.record.RecordActivity
import com.valrivio.airtag.detector.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val home = startApp()

    /** A Home scan with the given adverts; STOP opens the report. */
    private fun scan(adverts: () -> Unit): ActivityController<ReportActivity> {
        val button = navHostFragment(home).requireView().findViewById<Button>(R.id.btAction)
        button.performClick(); idle()
        adverts()
        button.performClick(); idle()
        return open(ReportActivity::class.java, home)
    }

    /**
     * Builds the activity from the intent that the from activity started last and runs setup to
     * bring it to resumed. idle(600) then lets main-looper work posted up to 600 ms ahead run
     * before any rows are read.
     */
    private fun <T : Activity> open(type: Class<T>, from: Activity) =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().also { idle(600) }

    /**
     * Runs the lifecycle to its end, which is when a report saves its scan.
     */
    private fun leave(report: ActivityController<*>) = report.pause().stop().destroy()

    /**
     * Measured and laid out by hand so the RecyclerView attaches its child rows before they are
     * read; a 5000-pixel height holds every row these tests create.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rcvReport).apply {
        measure(0, 0); layout(0, 0, 1000, 5000)
    }

    /**
     * Builds one string per row. For each id it takes the TextView's text, or for an ImageView the
     * entry name of the drawable resource it was created from, joined by spaces, for example
     * ic_airtag ic_red AA:AA:AA:AA:AA:01.
     */
    private fun rows(activity: Activity, vararg ids: Int) = list(activity).run {
        (0 until childCount).map { i ->
            ids.joinToString(" ") { id ->
                when (val v = getChildAt(i).findViewById<View>(id)) {
                    is TextView -> v.text
                    else -> resources.getResourceEntryName(shadowOf((v as ImageView).drawable).createdFromResId)
                }
            }
        }
    }

    private fun names(activity: Activity) = rows(activity, R.id.tvName, R.id.tvDistance)

    @Test
    fun reportShowsTheScanAndLeavingSavesIt() {
        val report = scan {
            advert("AA:AA:AA:AA:AA:01", -84, AIRTAG_ADVERT)
            advert("AA:AA:AA:AA:AA:02", -59, OTHER_ADVERT, name = "Speaker")
        }
        // Nearest first: the -59 speaker reads 1.00m, and the unnamed -84 device reads 10.00m
        // under the fallback name the test expects.
        assertEquals(listOf("Speaker 1.00m", "AirTag 10.00m"), names(report.get()))
        leave(report)
        // Reopened from Home, with the same list or one that Home rebuilt on pausing, the report
        // does not save the scan again.
        val count = navHostFragment(home).requireView().findViewById<View>(R.id.tvNum)
        count.performClick()
        leave(open(ReportActivity::class.java, home))
        count.performClick()
        getInstrumentation().callActivityOnPause(home)
        leave(open(ReportActivity::class.java, home))
        val records = LitePal.order("time desc").find(ScanRecord::class.java)
        // A single record holding two devices shows that only the first leave saved the scan.
        assertEquals(listOf(2), records.map { it.count })
        // The true argument makes LitePal load associated models eagerly, so each item's device is
        // filled in.
        val items = LitePal.where("recordId == ?", records[0].id.toString()).find(LeDeviceItem::class.java, true)
        assertEquals(setOf("AA:AA:AA:AA:AA:01", "AA:AA:AA:AA:AA:02"), items.map { it.device.address }.toSet())
        // The unnamed device is stored with a null name; the fallback is only what the report
        // displays.
        assertEquals(setOf("Speaker", null), items.map { it.device.name }.toSet())
    }

    @Test
    fun historyListsSavedScansNewestFirstAndReopensWithoutSaving() {
        shadowOf(home).clickMenuItem(R.id.menu_record)
        val empty = open(RecordActivity::class.java, home)
        // With no saved scans, the history shows a toast and stays empty.
        assertEquals("No scan records!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list(empty.get()).childCount)
        leave(empty)

        leave(scan { advert("AA:AA:AA:AA:AA:01", -84, AIRTAG_ADVERT) })
        val first = System.currentTimeMillis()
        // Advances the main looper clock 5 s, so the two scans are saved at different times.
        idle(5000)
        val second = scan {
            advert("AA:AA:AA:AA:AA:02", -59, OTHER_ADVERT, name = "Speaker")
            advert("AA:AA:AA:AA:AA:03", -84, APPLE_ADVERT)
        }
        val shown = names(second.get())
        val time = System.currentTimeMillis()
        leave(second)

        shadowOf(home).clickMenuItem(R.id.menu_record)
        val history = open(RecordActivity::class.java, home)
        // Newest first. Each row shows Utils.getDayTime of the save time and the device count. No
        // looper time passes between each clock reading here and its save, so the strings match.
        assertEquals(listOf("${Utils.getDayTime(time)} 2 devices", "${Utils.getDayTime(first)} 1 devices"),
            rows(history.get(), R.id.tvTime, R.id.tvCount))
        // Opening a saved scan shows the same rows as before, and leaving it adds no third record.
        list(history.get()).getChildAt(0).performClick()
        val again = open(ReportActivity::class.java, history.get())
        assertEquals(shown, names(again.get()))
        leave(again)
        assertEquals(2, LitePal.order("time desc").find(ScanRecord::class.java).size)
    }

    @Test
    fun boxesFilterByCategoryAndIgnoredDevicesAreHidden() {
        val controller = scan {
            advert("AA:AA:AA:AA:AA:01", -84, AIRTAG_ADVERT)
            advert("AA:AA:AA:AA:AA:02", -75, APPLE_ADVERT)
            advert("AA:AA:AA:AA:AA:03", -59, OTHER_ADVERT)
        }
        val report = controller.get()
        fun shown() = rows(report, R.id.ivIcon, R.id.ivLevel, R.id.tvMac)
        fun box(id: Int, checked: Boolean) = report.findViewById<CheckBox>(id).setChecked(checked)
        val airTag = "ic_airtag ic_red AA:AA:AA:AA:AA:01"
        val apple = "ic_apple_devices ic_yellow AA:AA:AA:AA:AA:02"
        val other = "ic_others ic_green AA:AA:AA:AA:AA:03"
        // Sorted by signal strength: -59, then -75, then -84.
        assertEquals(listOf(other, apple, airTag), shown())
        // Unchecking a box hides its category at once, and the boxes combine: with only cbAirTag
        // checked, just that row remains.
        box(R.id.cbAirTag, false)
        assertEquals(listOf(other, apple), shown())
        box(R.id.cbApple, false)
        assertEquals(listOf(other), shown())
        box(R.id.cbAirTag, true); box(R.id.cbOthers, false)
        assertEquals(listOf(airTag), shown())
        // All boxes are checked again, so the ignore check below sees every category.
        box(R.id.cbApple, true); box(R.id.cbOthers, true)

        // An address ignored from the detail screen is gone when the report resumes.
        Utils.putString(report, DevicesReportManager.IGNORE_KEY, "AA:AA:AA:AA:AA:02")
        // Pausing and resuming makes the report read IGNORE_KEY again; idle(600) lets it reload
        // before the rows are read.
        controller.pause().resume()
        idle(600)
        assertEquals(listOf(other, airTag), shown())
    }

    @Test
    fun nameIsRenameThenAdvertisedThenAirTagThenUnknown() {
        // Rename records are LitePal rows keyed by address; they are saved before the scan so the
        // report finds them when it builds names.
        RenameRecord().apply { address = "AA:AA:AA:AA:AA:01"; name = "Keys" }.save()
        RenameRecord().apply { address = "AA:AA:AA:AA:AA:02"; name = " " }.save()
        val report = scan {
            advert("AA:AA:AA:AA:AA:01", -59, AIRTAG_ADVERT, name = "Mine")
            advert("AA:AA:AA:AA:AA:02", -60, OTHER_ADVERT, name = "Speaker")
            advert("AA:AA:AA:AA:AA:03", -61, AIRTAG_ADVERT)
            advert("AA:AA:AA:AA:AA:04", -62, OTHER_ADVERT)
        }
        // AA:01's rename Keys wins over its advertised Mine. AA:02's blank rename falls back to
        // the advertised Speaker. AA:03 has no name and takes the fallback for AIRTAG_ADVERT, and
        // AA:04 has nothing and reads Unknown device.
        assertEquals(listOf("Keys", "Speaker", "AirTag", "Unknown device"), rows(report.get(), R.id.tvName))
    }
}
