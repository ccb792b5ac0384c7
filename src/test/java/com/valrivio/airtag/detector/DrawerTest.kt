/*
 * Drives the main activity's navigation drawer and back-key handling under Robolectric, then
 * checks the intents, destinations, dialogs, toasts and analytics log lines that result. Every
 * helper acts on whatever the activity field holds, so a test can relaunch the app with startApp
 * to simulate a later launch. SharedPreferences written by earlier launches in the same test stay
 * in place. Events are confirmed through the FirebaseManager log tag, and exits are counted
 * through the preference read by Utils.getInt.
 */
package com.valrivio.airtag.detector

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.common.basesdk.view.BaseFragDialog
import com.google.android.material.navigation.NavigationView
import com.valrivio.airtag.detector.ui.main.ui.home.HomeFragment
import com.valrivio.airtag.detector.ui.main.ui.privacy.PrivacyFragment
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import com.valrivio.airtag.detector.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

private const val STORE = "https://play.google.com/store/apps/details?id=com.example.airtag.detector"

/**
 * True if any FirebaseManager log line holds key=<event> followed by a comma; the comma stops an
 * event from matching a longer key that merely starts with it.
 */
private fun reported(event: String) = ShadowLog.getLogsForTag("FirebaseManager").any { it.msg.contains("key=$event,") }

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * A var because everyThirdExitAsksForARatingUntilOk relaunches the app, and every helper below
     * must then act on the new activity.
     */
    private var activity = startApp()

    /**
     * Fires the drawer item as a tap would and runs the work it posts. Returns the next intent the
     * activity started, or null when the item navigates inside the app.
     */
    private fun pick(id: Int): Intent? {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
        return shadowOf(activity).nextStartedActivity
    }
    private fun back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }
    /**
     * Two back presses in a row. With no scan done and no dialog due, this finishes the activity.
     */
    private fun exit() { back(); back() }
    /**
     * The single BaseFragDialog currently added, or null when there is none or more than one.
     */
    private fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<BaseFragDialog>().singleOrNull()
    private fun dialogView(id: Int) = dialog()!!.requireView().findViewById<TextView>(id)
    private fun dialogText(id: Int) = dialogView(id).text.toString()
    private fun click(id: Int) { dialogView(id).performClick(); idle() }
    /**
     * Exit counter kept under is_first_in_pro; 0 while it has never been written.
     */
    private fun exits() = Utils.getInt(activity, "is_first_in_pro", 0)

    @Test
    fun drawerItemsOpenTheirPagesAndReport() {
        val find = pick(R.id.nav_find)!!
        assertEquals(Intent.ACTION_VIEW, find.action)
        assertEquals("https://www.icloud.com/find", find.dataString)
        assertEquals(STORE, pick(R.id.nav_rate)!!.dataString)
        val share = pick(R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(activity.getString(R.string.title_share), share.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(activity.getString(R.string.share_content) + STORE, send.getStringExtra(Intent.EXTRA_TEXT))
        for (event in listOf("click_find_my", "click_rate", "click_share")) assertTrue(event, reported(event))

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Privacy is a navigation destination, so no activity is started and pick returns null.
        assertNull(pick(R.id.nav_privacy))
        val privacy = navHostFragment(activity)
        assertTrue(privacy is PrivacyFragment)
        assertEquals(activity.getString(R.string.privacy_text), (privacy.requireView() as TextView).text.toString())
        assertEquals("Privacy", toolbar.title.toString())
        pick(R.id.nav_home)
        assertTrue(navHostFragment(activity) is HomeFragment)
        assertEquals("AirGuard", toolbar.title.toString())
    }

    @Test
    fun afterAScanBackAsksOnceThenTwoBacksWithin2sExit() {
        val scan = navHostFragment(activity).requireView().findViewById<View>(R.id.btAction)
        // Starts and then stops a scan. With no adverts delivered, no report opens, but having
        // scanned is what makes back show the quit dialog.
        scan.performClick(); idle(); scan.performClick(); idle()
        back()
        assertEquals("Are your sure you want to quit?", dialogText(R.id.tvContent))
        // OK opens the store listing and closes the dialog without finishing the activity.
        click(R.id.tvOk)
        assertNull(dialog())
        assertEquals(STORE, shadowOf(activity).nextStartedActivity.dataString)
        // With the dialog already answered, this back starts the two-press exit: a toast and no
        // finish.
        back()
        assertNull(dialog())
        assertEquals("Exit again!", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100); back() // the 2 s are wall-clock time
        // The press came 2.1 s after the toast, so it counts as a first press again and only shows
        // the toast.
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
        // Only this double-back exit raised the counter, from 0 to 1.
        assertEquals(1, exits())
    }

    @Test
    fun quitDialogNeedsAScanAndQuitLeavesTheCounter() {
        // Without a scan (has_setted unset), back takes the double-back path and shows no dialog.
        back()
        assertNull(dialog())
        SharedPreferencesUtil.getInstance().putBoolean("has_setted", true)
        // Though within 2 s of the first back, this press shows the quit dialog instead of
        // exiting, so the dialog check runs before the double-back one.
        back()
        click(R.id.tvCancel)
        assertTrue(activity.isFinishing)
        // Quitting through the dialog's cancel finishes the activity without counting an exit, and
        // reports exit_rate_us_no.
        assertEquals(0, exits())
        assertTrue(reported("exit_rate_us_no"))
    }

    @Test
    fun everyThirdExitAsksForARatingUntilOk() {
        // First launch: the exit counts as 1 and no rating dialog shows.
        exit()
        assertTrue(activity.isFinishing)
        // Second launch: the rating dialog interrupts the exit; cancelling finishes it and the
        // count reaches 2.
        activity = startApp(); exit()
        assertFalse(activity.isFinishing)
        assertEquals("Support us with five stars?", dialogText(R.id.tvContent))
        click(R.id.tvCancel)
        assertTrue(activity.isFinishing)
        assertEquals(2, exits())
        // The exits counted 3 and 4 pass without a dialog. The fifth shows it again, three exits
        // after the second.
        repeat(2) { activity = startApp(); exit(); assertNull(dialog()) }
        activity = startApp(); exit()
        // OK opens the store listing and keeps the activity open; the next back then exits with no
        // dialog.
        click(R.id.tvOk)
        assertFalse(activity.isFinishing)
        assertEquals(STORE, shadowOf(activity).nextStartedActivity.dataString)
        back()
        assertNull(dialog())
        assertTrue(activity.isFinishing)
    }
}
