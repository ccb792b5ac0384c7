/*
 * Launches the app through startApp and checks that App is the application class, the toolbar
 * title is set and the navigation host shows HomeFragment; the println only records the launched
 * screen in the test output.
 */
package com.valrivio.airtag.detector

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.valrivio.airtag.detector.ui.main.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as its host does, and prints the Home screen it shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsHome() {
        val activity = startApp()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val home = navHostFragment(activity)
        println("Started ${activity.javaClass.simpleName}: title '${toolbar.title}', screen ${home.javaClass.simpleName}, " +
            "button '${home.requireView().findViewById<TextView>(R.id.btAction).text}'")
        // Robolectric creates the application class named in the manifest, so this checks that the
        // manifest declares App.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals("AirGuard", toolbar.title)
        assertTrue(home is HomeFragment)
    }
}

