/*
 * Hosts ReportDetailFragment for a reported device and offers an ignore action in the options
 * menu. Ignoring goes through the DevicesReportManager singleton, after which the activity
 * finishes. While the activity is resumed, it receives broadcast GATT connection and sound events.
 * It turns these into posted values on an activity-scoped HomeViewModel: connecting, soundPlaying
 * and error.
 */
package com.valrivio.airtag.detector.ui.main.ui.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.common.basesdk.view.BaseFragDialog
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.BaseActivity
import com.valrivio.airtag.detector.ui.main.detail.ui.main.ReportDetailFragment
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.home.HomeViewModel
import com.valrivio.airtag.detector.util.SharedPreferencesUtil

class ReportDetailActivity : BaseActivity() {

    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_detail_activity)
        // Scoped to this activity, so the same instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation to avoid a duplicate. commitNow attaches it synchronously.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ReportDetailFragment.newInstance())
                .commitNow()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = "Locating..."
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.menu_ignore -> {
                ignoreCurrentDevice()
            }
        }
        // Every menu event is reported as consumed, including items not matched above.
        return true
    }

    private fun ignoreCurrentDevice() {
        // The confirmation dialog appears only for the first ignore. The flag is stored before the
        // dialog is shown, so later ignores skip it even if the user picked No.
        if (!SharedPreferencesUtil.getInstance()
                .getBoolean("not_show_warn_ignore")
        ) {
            SharedPreferencesUtil.getInstance()
                .putBoolean("not_show_warn_ignore", true)
            // The dialog is built non-cancelable and without auto-dismiss, so each button listener
            // must dismiss it explicitly.
            BaseFragDialog.Builder()
                .setContentView(R.layout.dialog_layout)
                .setCancelable(false)
                .setGravity(Gravity.CENTER)
                .setAutoDismiss(false)
                .build().apply {
                    setText(R.id.tvTitle, "Warning")
                    setText(R.id.tvContent, "Are your sure you want to ignore this device?")
                    setText(R.id.tvOk, "Ignore")
                    setText(R.id.tvCancel, "No")
                    // No closes the dialog and still finishes the activity, but leaves the device
                    // not ignored.
                    setListener(R.id.tvCancel, object : BaseFragDialog.OnListener {
                        override fun onClick(dialog: BaseFragDialog?, view: View?) {
                            dialog?.dismiss()
                            finish()
                        }

                    })
                    // Ignore dismisses the dialog, marks the device as ignored, then closes the
                    // screen.
                    setListener(R.id.tvOk, object : BaseFragDialog.OnListener {
                        override fun onClick(dialog: BaseFragDialog?, view: View?) {
                            dialog?.dismiss()
                            DevicesReportManager.getInstance().ignoreCurrentDevice()
                            finish()
                        }
                    })
                }
                .show(supportFragmentManager, "")
        } else {
            // Once the warning has been seen, ignoring happens immediately with no confirmation.
            DevicesReportManager.getInstance().ignoreCurrentDevice()
            finish()
        }
    }

    /**
     * Maps each action to view-model state. Connected means sound is playing and connecting is
     * done. Disconnected clears both. Failed raises an error and clears both. Completed stops only
     * the sound and leaves connecting untouched.
     */
    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.valrivio.airtag.detector.ACTION_GATT_CONNECTED" -> {
                    viewModel.soundPlaying.postValue(true)
                    viewModel.connecting.postValue(false)
                }
                "com.valrivio.airtag.detector.ACTION_GATT_DISCONNECTED" -> {
                    viewModel.soundPlaying.postValue(false)
                    viewModel.connecting.postValue(false)
                }
                "com.valrivio.airtag.detector.EVENT_FAILED" -> {
                    viewModel.error.postValue(true)
                    viewModel.connecting.postValue(false)
                    viewModel.soundPlaying.postValue(false)
                }
                "com.valrivio.airtag.detector.EVENT_COMPLETED" -> {
                    viewModel.soundPlaying.postValue(false)
                }
            }
        }
    }

    /**
     * Must list exactly the actions handled in mGattUpdateReceiver, because any action handled
     * there but missing here is never delivered.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.valrivio.airtag.detector.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.valrivio.airtag.detector.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.valrivio.airtag.detector.EVENT_FAILED")
        intentFilter.addAction("com.valrivio.airtag.detector.EVENT_COMPLETED")
        return intentFilter
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so events arrive only while the activity is
        // in the foreground. The two calls must stay paired, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mGattUpdateReceiver)
    }
}
