/*
 * Wraps an AdRecord as a list item, converting its bytes once at construction into the raw array
 * and two text forms for display.
 */
package com.valrivio.airtag.detector.ui.details.recyclerview.model

import com.valrivio.airtag.bluetoothlelib.device.adrecord.AdRecord
import com.valrivio.airtag.bluetoothlelib.util.AdRecordUtils
import com.valrivio.airtag.detector.kt.ByteArrayExt
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem

/**
 * A RecyclerViewItem that represents a AdRecord.
 */
class AdRecordItem(val title: String, record: AdRecord) : RecyclerViewItem {
    val data: ByteArray
    val dataAsString: String
    val dataAsChars: String

    init {
        // Null record data becomes an empty array, so data and dataAsChars never see null.
        data = record.data ?: byteArrayOf()
        dataAsString = AdRecordUtils.getRecordDataAsString(record)
        dataAsChars = ByteArrayExt.toCharString(data)
    }
}
