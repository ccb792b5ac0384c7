/*
 * Renders a record's bytes as ByteUtils hex text, and a null array gives an empty string.
 */
package com.valrivio.airtag.bluetoothlelib.util;

import com.valrivio.airtag.bluetoothlelib.device.adrecord.AdRecord;

public class AdRecordUtils {

    public static String getRecordDataAsString(AdRecord record) {
        return ByteUtils.byteArrayToHexString(record.getData());
    }
}
