/*
 * Hosts ReportFragment under an action bar titled Report, whose up arrow finishes the screen.
 */
package com.valrivio.airtag.detector.ui.main.ui.report

import android.os.Bundle
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.BaseActivity

class ReportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_activity)
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ReportFragment.newInstance())
                .commitNow()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Report"
    }
}
