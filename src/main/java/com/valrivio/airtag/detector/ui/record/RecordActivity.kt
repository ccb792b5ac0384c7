/*
 * Hosts RecordFragment under an action bar titled Record, whose up arrow finishes the screen.
 */
package com.valrivio.airtag.detector.ui.record

import android.os.Bundle
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.BaseActivity

class RecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.record_activity)
        // The fragment is added only on first creation, because a restored state already holds it;
        // commitNow adds it before the action bar is set.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, RecordFragment.newInstance())
                .commitNow()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Record"
    }
}
