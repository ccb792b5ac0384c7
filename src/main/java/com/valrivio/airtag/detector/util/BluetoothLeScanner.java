/*
 * Starts and stops one LE scan through the wrapper's adapter, and tracks whether a scan is running
 * so that repeat calls do nothing.
 */
package com.valrivio.airtag.detector.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Runs the platform adapter's LE scan with one callback.
 */
public class BluetoothLeScanner {
    private final BluetoothAdapterWrapper mBluetoothAdapterWrapper;
    private final BluetoothAdapter.LeScanCallback mLeScanCallback;
    private boolean mScanning;

    public BluetoothLeScanner(BluetoothAdapterWrapper wrapper, BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapterWrapper = wrapper;
        mLeScanCallback = callback;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void startScan() {
        if (!mScanning && mBluetoothAdapterWrapper.getBluetoothAdapter() != null) {
            // startLeScan returns false when the scan could not start, which leaves mScanning
            // false so a later startScan can try again.
            mScanning = mBluetoothAdapterWrapper.getBluetoothAdapter().startLeScan(mLeScanCallback);
        }
    }

    public void stopScan() {
        if (mScanning) {
            // Stopping needs the same callback instance that started the scan.
            mBluetoothAdapterWrapper.getBluetoothAdapter().stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }
}
