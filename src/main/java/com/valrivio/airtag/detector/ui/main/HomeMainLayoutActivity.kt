/*
 * Hosts the drawer-based home screen. onCreate wires the toolbar, drawer and navigation graph, and
 * drawer items either switch between graph destinations or open outside pages and report a click
 * event. The back key is handled in stages in onKeyDown: close the drawer, go up the back stack,
 * show a one-time quit dialog, and otherwise require two presses within two seconds. finish is
 * overridden so that, on a repeating counter kept in preferences, leaving shows a rating dialog
 * instead of closing; the quit dialog calls the base finish to skip it.
 */
package com.valrivio.airtag.detector.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.common.basesdk.report.ReportManager
import com.common.basesdk.view.BaseFragDialog
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.record.RecordActivity
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import com.valrivio.airtag.detector.util.Utils
import com.google.android.material.navigation.NavigationView

class HomeMainLayoutActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * These are kept as fields so the menu and back-key handlers can reach the drawer and graph;
     * they are assigned only in onCreate.
     */
    private var drawerLayout: DrawerLayout? = null
    private var navController: NavController? = null
    private var navView: NavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_main_layout)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        navController = findNavController(R.id.nav_host_fragment)

        // On these three top-level destinations the toolbar shows the drawer button instead of an
        // up arrow, and navigateUp opens the drawer.
        appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.nav_home, R.id.nav_find, R.id.nav_privacy))
            .setDrawerLayout(drawerLayout).setFallbackOnNavigateUpListener { false }.build()
        setupActionBarWithNavController(navController!!, appBarConfiguration)
        navView?.setupWithNavController(navController!!)
        toolbar.title = "AirGuard"
        // This replaces the item listener that setupWithNavController installed, so every drawer
        // click goes through this when block. Returning true marks the item as selected.
        navView?.setNavigationItemSelectedListener { it ->
            when (it.itemId) {
                R.id.nav_home -> {
                    // popBackStack returns false when Home is not on the back stack, so navigate
                    // runs only then; otherwise the stack is cut back to the existing Home rather
                    // than adding a copy.
                    if (!navController!!.popBackStack(R.id.nav_home, false)) navController!!.navigate(R.id.nav_home)
                    toolbar.title = "AirGuard"
                }

                R.id.nav_find -> doFindMy()
                R.id.nav_privacy -> if (!navController!!.popBackStack(R.id.nav_privacy, false)) navController!!.navigate(R.id.nav_privacy)
                R.id.nav_rate -> doRateUs()
                R.id.nav_share -> doShare()
            }
            if (drawerLayout != null) {
                drawerLayout!!.closeDrawer(navView!!)
            }
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_record -> startActivity(Intent(this, RecordActivity::class.java))
            // The toolbar's home button opens the drawer; every item, handled or not, reports
            // true.
            android.R.id.home -> if (drawerLayout != null) {
                drawerLayout!!.openDrawer(navView!!)
            }
        }
        return true
    }

    private fun doShare() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content) + "https://play.google.com/store/apps/details?id=com.example.airtag.detector")
        startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share)))
        ReportManager.reportEvent("click_share")
    }

    private fun doRateUs() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.airtag.detector")))
        ReportManager.reportEvent("click_rate")
    }

    private fun doFindMy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.icloud.com/find")))
        ReportManager.reportEvent("click_find_my")
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // With the top-level set, navigateUp opens the drawer on those screens and pops the stack
        // elsewhere; the base method runs only when that returns false.
        return (navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp())
    }

    /**
     * This holds the time of the last back press that showed the exit toast; starting at 0 makes
     * the first press always take the toast branch.
     */
    var lastTime: Long = 0
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer closes, and a screen opened over Home goes back to it, before the quit.
            if (drawerLayout?.isDrawerOpen(navView!!) == true) {
                drawerLayout!!.closeDrawer(navView!!)
                return true
            }
            // Without the configuration this pops one level and returns false at the start
            // destination, letting the exit steps below run. The title is reset because the nav
            // setup writes the destination label.
            if (navController?.navigateUp() == true) {
                supportActionBar?.title = "AirGuard"
                return true
            }
            // The dialog shows only when has_setted is true and not_show_rate is still false.
            // Setting not_show_rate right after means it appears once, and the key press is
            // returned unhandled.
            if (!(SharedPreferencesUtil.getInstance().getBoolean("not_show_rate") || !SharedPreferencesUtil.getInstance().getBoolean("has_setted"))) {
                BaseFragDialog.Builder().setContentView(R.layout.dialog_layout)
                    .setCancelable(false)
                    .setGravity(Gravity.CENTER)
                    .setAutoDismiss(false)
                    .build()
                    .setText(R.id.tvTitle, "AirGuard Pro")
                    .setText(R.id.tvContent, "Are your sure you want to quit?")
                    .setText(R.id.tvOk, "Support us")
                    .setText(R.id.tvCancel, "Quit")
                    .setListener(R.id.tvCancel) { dialog, view ->
                        dialog?.dismiss()
                        ReportManager.reportEvent("exit_rate_us_no")
                        // This calls the base finish, so the rating dialog in the overridden
                        // finish is skipped.
                        super.finish()
                    }
                    .setListener(R.id.tvOk) { dialog, view ->
                        dialog?.dismiss()
                        doRateUs()
                    }
                    .show(supportFragmentManager, "")
                SharedPreferencesUtil.getInstance().putBoolean("not_show_rate", true)
                return false
            }
            val moment = System.currentTimeMillis()
            // For example, a press at 10000 ms stores lastTime, and a second press at 11500 is
            // 1500 ms later, under 2000, so finish runs.
            if (moment - lastTime < 2000) {
                finish()
            } else {
                lastTime = moment
                Toast.makeText(this, "Exit again!", Toast.LENGTH_SHORT).show()
            }
        }
        return false
    }

    override fun finish() {
        // The activity closes at once if OK was tapped before, or when the counter mod 3 is not 1.
        // Counter 0 closes and becomes 1, the next exit at 1 shows the dialog, Later makes it 2,
        // and 2 and 3 close while 4 shows it again.
        if (SharedPreferencesUtil.getInstance().getBoolean("has_click_finish_rate", false) || Utils.getInt(this, "is_first_in_pro", 0) % 3 != 1) {
            Utils.putInt(this, "is_first_in_pro", Utils.getInt(this, "is_first_in_pro", 0) + 1)
            super.finish()
            return
        }

        BaseFragDialog.Builder().setContentView(R.layout.dialog_layout)
            .setCancelable(false)
            .setGravity(Gravity.CENTER)
            .setAutoDismiss(false)
            .build()
            .setText(R.id.tvTitle, "Rate us")
            .setText(R.id.tvContent, "Support us with five stars?")
            .setText(R.id.tvOk, "OK")
            .setText(R.id.tvCancel, "Later")
            .setListener(R.id.tvCancel) { dialog, view ->
                dialog?.dismiss()
                // Later counts this exit too, moving the counter past the dialog value before
                // closing.
                Utils.putInt(
                    this@HomeMainLayoutActivity,
                    "is_first_in_pro",
                    Utils.getInt(this@HomeMainLayoutActivity, "is_first_in_pro", 0) + 1
                )
                super.finish()
            }
            .setListener(R.id.tvOk) { dialog, view ->
                dialog?.dismiss()
                doRateUs()
                // OK neither closes nor advances the counter; this flag makes every later finish
                // close directly.
                SharedPreferencesUtil.getInstance().putBoolean("has_click_finish_rate", true)
            }
            .show(supportFragmentManager, "")
    }
}
