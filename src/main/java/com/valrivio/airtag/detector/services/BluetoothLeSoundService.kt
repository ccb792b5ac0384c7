/*
 * Runs one GATT connection at a time and reports progress only through action broadcasts. A bound
 * client calls init, then connect with an address. The callback then broadcasts
 * ACTION_GATT_CONNECTED and starts discovery, onServicesDiscovered writes PLAY_SOUND_COMMAND, and
 * onCharacteristicWrite ends with EVENT_COMPLETED or EVENT_FAILED. Any failed step broadcasts
 * EVENT_FAILED, and unbinding closes the connection.
 */
package com.valrivio.airtag.detector.services

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID

/**
 * Connects over GATT to an AirTag and asks it to play its sound. The screen that binds it follows
 * the broadcasts below.
 */
class BluetoothLeSoundService : Service() {

    /**
     * The broadcasts carry only their action and no extras, so a receiver learns what happened but
     * not which device it happened to.
     */
    companion object {
        const val ACTION_GATT_CONNECTED = "com.valrivio.airtag.detector.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.valrivio.airtag.detector.ACTION_GATT_DISCONNECTED"
        const val EVENT_FAILED = "com.valrivio.airtag.detector.EVENT_FAILED"
        const val EVENT_COMPLETED = "com.valrivio.airtag.detector.EVENT_COMPLETED"

        /** The AirTag's sound service and the characteristic that takes its commands. */
        val AIRTAG_SOUND_SERVICE: UUID = UUID.fromString("7dfc9000-7d1c-4951-86aa-8d9728f8d66c")
        val AIRTAG_SOUND_CHARACTERISTIC: UUID = UUID.fromString("7dfc9001-7d1c-4951-86aa-8d9728f8d66c")
        val PLAY_SOUND_COMMAND = byteArrayOf(0xAF.toByte())
    }

    /**
     * Gives a client in the same process the service instance itself, so it can call init and
     * connect directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLeSoundService
            get() = this@BluetoothLeSoundService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothGatt: BluetoothGatt? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Status is checked before state, so a failed change reports EVENT_FAILED even when
            // newState is DISCONNECTED, and ACTION_GATT_DISCONNECTED goes out only for a clean
            // disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(EVENT_FAILED)
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                // Discovery starts only after a successful connect, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // This is null when either the service or the characteristic is missing from the
            // discovered services, which counts as a failure below.
            val characteristic = gatt.getService(AIRTAG_SOUND_SERVICE)?.getCharacteristic(AIRTAG_SOUND_CHARACTERISTIC)
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                broadcast(EVENT_FAILED)
                return
            }
            characteristic.value = PLAY_SOUND_COMMAND
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // A false return means the write never started, so no onCharacteristicWrite follows
            // and the failure has to be reported here.
            if (!gatt.writeCharacteristic(characteristic)) {
                broadcast(EVENT_FAILED)
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            broadcast(if (status == BluetoothGatt.GATT_SUCCESS) EVENT_COMPLETED else EVENT_FAILED)
        }
    }

    private fun broadcast(action: String) {
        sendBroadcast(Intent(action))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        close()
        return super.onUnbind(intent)
    }

    /**
     * False when this device has no Bluetooth adapter.
     */
    fun init(): Boolean {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = manager?.adapter
        return bluetoothAdapter != null
    }

    fun connect(address: String): Boolean {
        // getRemoteDevice throws IllegalArgumentException for a malformed address; that becomes
        // null and takes the failure path.
        val device = try {
            bluetoothAdapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            broadcast(EVENT_FAILED)
            return false
        }
        // Any earlier connection is closed first, so bluetoothGatt only ever holds the newest one.
        close()
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        return true
    }

    private fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
    }
}
