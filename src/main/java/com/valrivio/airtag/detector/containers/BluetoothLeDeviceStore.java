/*
 * Keeps one BluetoothLeDevice per address for a scan, in the order the addresses were first seen.
 * A repeat sighting only passes its RSSI and time into the stored device, and that device's other
 * fields stay as first seen.
 */
package com.valrivio.airtag.detector.containers;

import com.valrivio.airtag.bluetoothlelib.device.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices of one scan, one per address.
 */
public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothLeDevice> mDeviceMap = new LinkedHashMap<>();

    /**
     * A repeated advert adds its RSSI to the readings of the device already stored.
     */
    public void addDevice(BluetoothLeDevice device) {
        BluetoothLeDevice known = mDeviceMap.get(device.address);
        if (known == null) {
            mDeviceMap.put(device.address, device);
        } else {
            known.updateRssiReading(device.getTimestamp(), device.getRssi());
        }
    }

    public void clear() {
        mDeviceMap.clear();
    }

    public List<BluetoothLeDevice> getDeviceList() {
        // Returns a fresh list on each call, but the list holds the stored device objects
        // themselves.
        return new ArrayList<>(mDeviceMap.values());
    }
}
