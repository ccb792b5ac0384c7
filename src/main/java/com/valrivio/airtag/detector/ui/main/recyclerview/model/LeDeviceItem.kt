/*
 * Wraps a BluetoothLeDevice as a list item that LitePal can persist. Saving it saves the wrapped
 * device first and then the item, and the returned result reflects only the item's own save.
 */
package com.valrivio.airtag.detector.ui.main.recyclerview.model

import com.valrivio.airtag.bluetoothlelib.device.BluetoothLeDevice
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem
import org.litepal.crud.LitePalSupport

class LeDeviceItem(
    val device: BluetoothLeDevice
) : LitePalSupport(), RecyclerViewItem {
    var id: Long? = null
    var recordId: Long? = null
    var rename: String = ""

    override fun save(): Boolean {
        device.save()
        return super.save()
    }
}
