/*
 * Opens the detail screen for a list item.
 */
package com.valrivio.airtag.detector.ui.common

import android.app.Activity
import android.content.Intent
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity

class Navigation(private val activity: Activity) {

    fun openDetailsActivity(item: LeDeviceItem) {
        // Set before the activity starts, because the intent carries no extras and the detail
        // screen takes its device from this shared currentItem.
        DevicesReportManager.getInstance().currentItem = item
        activity.startActivity(Intent(activity, ReportDetailActivity::class.java))
    }
}
