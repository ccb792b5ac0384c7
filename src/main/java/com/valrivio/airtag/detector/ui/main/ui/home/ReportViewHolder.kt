/*
 * Holds one report row's views, looking up the address and distance text views once at
 * construction; either stays null if the layout lacks that id.
 */
package com.valrivio.airtag.detector.ui.main.ui.home

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valrivio.airtag.detector.R

class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var device_mac: TextView? = null
    var tvDistance: TextView? = null

    init {
        this.device_mac = itemView.findViewById(R.id.tvMac)
        this.tvDistance = itemView.findViewById(R.id.tvDistance)
    }

}
