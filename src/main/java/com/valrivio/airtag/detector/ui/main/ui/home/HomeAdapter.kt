/*
 * Shows one row per scanned device with its address and a distance figure worked out from the
 * device's averaged signal strength. updateData replaces all rows at once. Tapping a row stores
 * that item in the shared DevicesReportManager and then calls goDetail on the registered listener,
 * if there is one.
 */
package com.valrivio.airtag.detector.ui.main.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import java.util.ArrayList
import java.util.Formatter
import kotlin.math.abs
import kotlin.math.pow

class HomeAdapter : RecyclerView.Adapter<ReportViewHolder>() {

    /**
     * The adapter's own list: updateData clears and refills it, so later structural changes to the
     * caller's list do not reach the adapter.
     */
    private val dataList: MutableList<LeDeviceItem> = ArrayList<LeDeviceItem>()
    private var actionListener: ActionListener? = null

    fun setActionListener(actionListener: ActionListener) {
        this.actionListener = actionListener
    }

    interface ActionListener {
        fun goDetail()
    }

    fun updateData(dataList: List<LeDeviceItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_list_layout, parent, false)
        return ReportViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val item = dataList[position]
        holder.device_mac?.text = item.device.address

        try {
            // Estimated distance in metres from the averaged RSSI
            val rssi: Int = abs(item.device.runningAverageRssi).toInt()
            val metres = 10.0.pow((rssi - 59) / (10 * 2.5))
            try {
                val distance = Formatter().format("%.2f", metres).toString()
                holder.tvDistance?.text = "${distance}m"
            } catch (e: Exception) {

            }

        } catch (e: Exception) {

        }

        // The item is saved before goDetail runs, so it is already the current item when the
        // listener acts; with no listener set, a tap only saves it.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DevicesReportManager.getInstance().setCurrentItem(item)
                actionListener?.goDetail()
            }
        })
    }

    override fun getItemCount(): Int {
        return dataList.size
    }


}
