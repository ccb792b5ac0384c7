/*
 * Sorts a scanned device into one of three kinds by whether, and where, a fixed marker appears in
 * its scan record text.
 */
package com.valrivio.airtag.detector.util;

import com.valrivio.airtag.bluetoothlelib.device.BluetoothLeDevice;

public class DeviceFilterUtil {

    public static boolean isAirTagDevice(BluetoothLeDevice device) {
        // Only the first 16 characters are searched, and a shorter record makes substring throw.
        String rawData = device.getScanRecord().substring(0, 16);

        return rawData.contains("FF, 4C, 00");
    }

    public static boolean isOtherDevice(BluetoothLeDevice device) {
        return !device.getScanRecord().contains("FF, 4C, 00");
    }

    public static boolean isAppleDevice(BluetoothLeDevice device) {
        return device.getScanRecord().contains("FF, 4C, 00") && !isAirTagDevice(device);
    }
}
