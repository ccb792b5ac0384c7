/*
 * Holds the name, address, distance and three image views of one report row, looked up once per
 * inflated row so the adapter can bind them without searching again.
 */
package com.valrivio.airtag.detector.ui.main.ui.report

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.R

class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var device_name: TextView? = itemView.findViewById(R.id.tvName)
    var device_mac: TextView? = itemView.findViewById(R.id.tvMac)
    var tvDistance: TextView? = itemView.findViewById(R.id.tvDistance)
    var ivIcon: ImageView? = itemView.findViewById(R.id.ivIcon)
    var ivLocation:ImageView? = itemView.findViewById(R.id.ivLocation)
    var ivLevel: ImageView? = itemView.findViewById(R.id.ivLevel)
}
