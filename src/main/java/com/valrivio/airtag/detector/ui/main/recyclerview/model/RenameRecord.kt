/*
 * Stored by LitePal; the rename test expects one record per address, its name updated on each
 * rename.
 */
package com.valrivio.airtag.detector.ui.main.recyclerview.model

import org.litepal.crud.LitePalSupport

/**
 * The name a user gave the device with this address.
 */
class RenameRecord : LitePalSupport() {
    var id: Long? = null
    var name: String = ""
    var address: String = ""
}
