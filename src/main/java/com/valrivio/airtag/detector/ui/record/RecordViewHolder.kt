/*
 * Holds the time and device-count text views of one scan-record row so RecordAdapter can bind them
 * directly.
 */
package com.valrivio.airtag.detector.ui.record

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.R

class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var tvTime : TextView? = itemView.findViewById(R.id.tvTime)
    var tvCount : TextView? = itemView.findViewById(R.id.tvCount)
}
