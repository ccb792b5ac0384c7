/*
 * Stores a time and a count as one LitePal row.
 */
package com.valrivio.airtag.detector.ui.main.recyclerview.model

import org.litepal.crud.LitePalSupport

class ScanRecord(
    val time: Long,
    val count: Int
) : LitePalSupport() {
    var id: Long? = null
}
