/*
 * Shows the report's devices as rows with a display name, a type icon, a signal level and an
 * estimated distance. updateData replaces the whole list and redraws every row. Each bind queries
 * the saved rename records. A row click stores that row's device as the report manager's current
 * item, then calls the listener's goDetail.
 */
package com.valrivio.airtag.detector.ui.main.ui.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.recyclerview.model.RenameRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.util.DeviceFilterUtil

import java.util.Formatter

import kotlin.math.abs

import org.litepal.LitePal

class ReportAdapter() : RecyclerView.Adapter<ReportViewHolder>() {
    private var dataList = mutableListOf<LeDeviceItem>()
    private var actionListener: ActionListener? = null

    interface ActionListener {
        fun goDetail()
    }

    fun setActionListener(actionListener: ActionListener) {
        this.actionListener = actionListener
    }

    /**
     * Copies the entries, so later changes to the caller's list are not seen until the next call.
     */
    fun updateData(dataList: List<LeDeviceItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_report_list_layout, parent, false)
        return ReportViewHolder(view)
    }

    /**
     * Name priority: a saved rename record for the address, then the advertised name, then a
     * generic AirTag or unknown-device label; the database is queried on every bind.
     */
    private fun getDeviceName(context: Context?, device: LeDeviceItem) : String? {
        val query = LitePal.where("address == ?", device.device.address)
        val result = query.find(RenameRecord::class.java, true)
        if (result.isNotEmpty() && result[0].name?.isBlank() != true) {
            return result[0].name
        } else if (!device.device.name.isNullOrBlank()) {
            return device.device.name
        } else if (DeviceFilterUtil.isAirTagDevice(device.device)) {
            return context?.getText(R.string.air_tag).toString()
        } else {
            return context?.getText(R.string.unknown_device).toString()
        }
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val device = dataList[position]
        holder.device_mac?.text = device.device.address
        holder.device_name?.text = getDeviceName(holder.device_name?.context, device)
        // The AirTag check runs first, so a device passing both checks gets the AirTag icon.
        if (DeviceFilterUtil.isAirTagDevice(device.device)) {
            holder.ivIcon?.setImageResource(R.drawable.ic_airtag)
        } else if (DeviceFilterUtil.isAppleDevice(device.device)) {
            holder.ivIcon?.setImageResource(R.drawable.ic_apple_devices)
        } else {
            holder.ivIcon?.setImageResource(R.drawable.ic_others)
        }

        // An exception while computing or showing the level and distance is caught here, so the
        // rest of the row still binds and gets its click listener.
        try {
            // Magnitude of the running average: -75 gives 75. Above 80 is red, 71 to 80 yellow,
            // and 70 or less green.
            val rssi = abs(device.device.runningAverageRssi).toInt()
            if (rssi > 80) {
                holder.ivLevel?.setImageResource(R.drawable.ic_red)
            } else if (rssi > 70) {
                holder.ivLevel?.setImageResource(R.drawable.ic_yellow)
            } else {
                holder.ivLevel?.setImageResource(R.drawable.ic_green)
            }
            // Distance estimate in metres is 10^((|rssi|-59)/25): 59 gives 1.00m and 84 gives
            // 10.00m; the 25.0 keeps the division in floating point.
            val d: Double = ((rssi - 59) / 25.0);
            try {
                // Estimates below 2 m are shown in red, which covers |rssi| up to 66 (about 1.91
                // m); 67 gives about 2.09 m in black.
                if (Math.pow(10.0,d) < 2) {
                    holder.tvDistance?.context?.resources?.let {
                        holder.tvDistance?.setTextColor(it.getColor(R.color.color_red))
                    }
                } else {
                    holder.tvDistance?.context?.resources?.let {
                        holder.tvDistance?.setTextColor(it.getColor(R.color.black))
                    }
                }
                val distance = Formatter().format(
                    "%.2f", Math.pow(10.0,d)).toString() + "m"
                holder.tvDistance?.text = distance
            } catch (e: Exception) {

            }
        } catch (e: Exception) {

        }

        // The listener captures this row's item, so the manager's current item is the one bound
        // here.
        holder.itemView.setOnClickListener {
            DevicesReportManager.getInstance().setCurrentItem(device)
            actionListener?.goDetail()
        }

    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
