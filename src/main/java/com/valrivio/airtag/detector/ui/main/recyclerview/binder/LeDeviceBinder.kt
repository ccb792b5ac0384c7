/*
 * Binds a scanned BLE device item to a list row. The row shows a display name, an icon and an
 * estimated distance. The name comes from a stored rename record, then the advertised name, then a
 * fallback string, so every bind runs a LitePal query on the device address. The icon is chosen
 * from the device category that DeviceFilterUtil reports. The distance is derived from the
 * averaged RSSI and is shown in red when under 2 m. Tapping the row passes the item to the
 * navigation, which opens the details screen.
 */
package com.valrivio.airtag.detector.ui.main.recyclerview.binder

import android.annotation.SuppressLint
import android.content.Context
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.common.Navigation
import com.valrivio.airtag.detector.ui.common.recyclerview.BaseViewBinder
import com.valrivio.airtag.detector.ui.common.recyclerview.BaseViewHolder
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem
import com.valrivio.airtag.detector.ui.main.recyclerview.holder.LeDeviceHolder
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.recyclerview.model.RenameRecord
import com.valrivio.airtag.detector.util.DeviceFilterUtil
import java.util.Formatter
import kotlin.math.pow
import org.litepal.LitePal

class LeDeviceBinder(
    context: Context,
    private val navigation: Navigation
) : BaseViewBinder<LeDeviceItem>(context) {

    @SuppressLint("SetTextI18n")
    override fun bind(holder: BaseViewHolder<LeDeviceItem>, data: LeDeviceItem) {
        (holder as LeDeviceHolder).apply {
            device_mac?.text = data.device.address
            device_name?.text = getDeviceName(data)
            // The checks run in order: AirTag first, then other Apple devices, then everything
            // else.
            if (DeviceFilterUtil.isAirTagDevice(data.device)) {
                ivIcon?.setImageResource(R.drawable.ic_airtag)
            } else if (DeviceFilterUtil.isAppleDevice(data.device)) {
                ivIcon?.setImageResource(R.drawable.ic_apple_devices)
            } else {
                ivIcon?.setImageResource(R.drawable.ic_others)
            }
            try {
                // Estimated distance in metres from the averaged RSSI (log-distance path loss)
                val abs = Math.abs(data.device.runningAverageRssi)
                // Works on the integer part of the absolute RSSI with 59 as the reference. For
                // example, an RSSI of -84 gives (84 - 59) / 25 = 1, which is 10^1 = 10 m, and -59
                // gives 10^0 = 1 m.
                val distance = 10.0.pow(
                    (abs.toInt() - 59).toDouble() / 25
                )
                // Anything estimated closer than 2 m, which is an RSSI above about -66, is
                // highlighted in red.
                if (distance < 2) {
                    tvDistance?.setTextColor(tvDistance?.context?.resources!!.getColor(R.color.color_red))
                } else {
                    tvDistance?.setTextColor(tvDistance?.context?.resources!!.getColor(R.color.black))
                }

                tvDistance?.text =
                    Formatter().format("%.2f", distance).toString() + "m"
            } catch (e: Exception) {
            }

            // The listener is set again on every bind, so a recycled row always opens the item it
            // currently shows.
            view.setOnClickListener {
                navigation.openDetailsActivity(data)
            }
        }
    }

    /**
     * A saved rename wins over the advertised name, which wins over a localized fallback. The
     * first record for this address is used unless its name is blank.
     */
    private fun getDeviceName(item: LeDeviceItem): String? {
        val list = LitePal.where("address == ?", item.device.address)
            .find(RenameRecord::class.java, true)
        if (list != null && list.isNotEmpty() && list[0].name?.isBlank() != true) {
            return list[0].name
        }
        if (item.device.name.isNullOrBlank().not()) {
            return item.device.name
        }
        return if (DeviceFilterUtil.isAirTagDevice(item.device)) {
            context.getText(R.string.air_tag).toString()
        } else {
            context.getText(R.string.unknown_device).toString()
        }
    }

    /**
     * This binder is selected only for LeDeviceItem entries.
     */
    override fun canBind(item: RecyclerViewItem) = item is LeDeviceItem
}
