/*
 * Holds one advertisement record's bytes; getData returns the given array itself, which may be
 * null.
 */
package com.valrivio.airtag.bluetoothlelib.device.adrecord;

/**
 * One record of a device's advertisement: its data bytes.
 */
public class AdRecord {
    private final byte[] data;

    public AdRecord(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
