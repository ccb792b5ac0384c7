/*
 * Adds up-arrow handling for the activities that extend it.
 */
package com.valrivio.airtag.detector.ui.main

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * The screens with an action bar: its up arrow finishes them.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home id is handled here, and returning true marks the tap as consumed; any
        // other item goes on to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
