/*
 * Stores one scanned device through LitePal and keeps up to ten RSSI readings as a comma-separated
 * string. updateRssiReading appends to that string and trims it, and getRunningAverageRssi
 * averages it. The constructor seeds the string with one reading, so a newly built device already
 * has a value to average.
 */
package com.valrivio.airtag.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;

import org.litepal.crud.LitePalSupport;

/**
 * One advertising device as seen by a scan. The recent RSSI readings are kept as text, so a
 * device read back from the database keeps its running average.
 */
public class BluetoothLeDevice extends LitePalSupport {
    private static final int MAX_RSSI_READINGS = 10;

    private Long id;
    public String address;
    private String name;
    private int bondState;
    private int deviceClass;
    private String scanRecord;
    private int rssi;
    private long timestamp;
    private String rssiReadings = "";

    public BluetoothLeDevice(String address, String name, int bondState, int deviceClass,
                             String scanRecord, int rssi, long timestamp,
                             int firstRssi, long firstTimestamp) {
        this.address = address;
        this.name = name;
        this.bondState = bondState;
        this.deviceClass = deviceClass;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
        // This call overwrites rssi and timestamp, so after construction they hold firstRssi and
        // firstTimestamp.
        updateRssiReading(firstTimestamp, firstRssi);
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getScanRecord() {
        return scanRecord;
    }

    /**
     * Adds a reading to the running average, dropping the oldest past the last ten.
     */
    public void updateRssiReading(long timestamp, int rssi) {
        this.timestamp = timestamp;
        this.rssi = rssi;
        rssiReadings = rssiReadings.isEmpty() ? String.valueOf(rssi) : rssiReadings + "," + rssi;
        // For example, with ten readings stored, an eleventh makes eleven parts, and cutting up to
        // the first comma drops the oldest, which leaves ten.
        if (rssiReadings.split(",").length > MAX_RSSI_READINGS) {
            rssiReadings = rssiReadings.substring(rssiReadings.indexOf(',') + 1);
        }
    }

    public double getRunningAverageRssi() {
        String[] parts = rssiReadings.split(",");
        double sum = 0;
        for (String part : parts) {
            sum += Integer.parseInt(part);
        }
        // For example, readings -84 and -34 sum to -118 and average to -59.0.
        return sum / parts.length;
    }

    public String getBluetoothDeviceBondState() {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                return "Paired";
            case BluetoothDevice.BOND_BONDING:
                return "Pairing";
            // BOND_NONE and any other value read as Unbonded.
            default:
                return "Unbonded";
        }
    }
}
