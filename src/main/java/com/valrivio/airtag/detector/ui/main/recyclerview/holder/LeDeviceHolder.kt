/*
 * Looks up the row's views by id once, when the holder is created, so LeDeviceBinder can fill them
 * on each bind without searching again. A field stays null if the inflated layout has no view with
 * that id, which is why callers use safe calls.
 */
package com.valrivio.airtag.detector.ui.main.recyclerview.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.common.recyclerview.BaseViewHolder
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem

class LeDeviceHolder(itemView: View) : BaseViewHolder<LeDeviceItem>(itemView) {
    var device_name: TextView? = null
    var device_mac: TextView? = null
    var tvDistance: TextView? = null
    var ivIcon: ImageView? = null
    var ivLocation: ImageView? = null
    var ivLevel: ImageView? = null

    init {
        device_name = itemView.findViewById(R.id.tvName)
        device_mac = itemView.findViewById(R.id.tvMac)
        tvDistance = itemView.findViewById(R.id.tvDistance)
        ivIcon = itemView.findViewById(R.id.ivIcon)
        ivLocation = itemView.findViewById(R.id.ivLocation)
        ivLevel = itemView.findViewById(R.id.ivLevel)
    }
}
