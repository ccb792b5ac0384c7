/*
 * Looks up the device's Bluetooth adapter once, then answers whether LE is available and whether
 * Bluetooth is switched on. It asks the user to turn Bluetooth on when it is off.
 */
package com.valrivio.airtag.detector.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothAdapterWrapper {
    /**
     * Comes back as the request code in the activity's onActivityResult after the enable prompt.
     */
    public static final int REQUEST_ENABLE_BT = 2001;
    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothAdapterWrapper(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null on a device without Bluetooth, and every check below then reads as
        // unsupported and off.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothLeSupported() {
        return mBluetoothAdapter != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void askUserToEnableBluetoothIfNeeded(Activity activity) {
        // The prompt appears only when LE is supported and Bluetooth is off; in every other case
        // nothing happens.
        if (isBluetoothLeSupported() && !isBluetoothOn()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }
}
