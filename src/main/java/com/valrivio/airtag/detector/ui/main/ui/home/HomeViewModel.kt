/*
 * Drives Bluetooth LE scanning for the home screen and publishes the results through LiveData.
 * initViewModel builds the device store, adapter wrapper and scanner, and must run before
 * startScan. Each advertisement reaches the scan callback, which drops ignored addresses. It then
 * adds the device to the store, or, once initCurrentDevice has set an item, republishes only that
 * item's updates. stopScan halts the scanner and, in list mode, hands the collected devices to the
 * report manager.
 */
package com.valrivio.airtag.detector.ui.main.ui.home

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.widget.Toast

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valrivio.airtag.bluetoothlelib.device.BluetoothLeDevice
import com.valrivio.airtag.bluetoothlelib.util.ByteUtils
import com.valrivio.airtag.detector.App
import com.valrivio.airtag.detector.containers.BluetoothLeDeviceStore
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.util.BluetoothAdapterWrapper
import com.valrivio.airtag.detector.util.BluetoothLeScanner
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import com.valrivio.airtag.detector.util.Utils

class HomeViewModel : ViewModel() {
    private var mScanner: BluetoothLeScanner? = null
    private var mDeviceStore: BluetoothLeDeviceStore? = null
    private lateinit var mBluetoothAdapterWrapper: BluetoothAdapterWrapper

    /**
     * After each change the same store instance is posted again so that observers redraw; the
     * store itself is mutated in place.
     */
    val deviceList = MutableLiveData<BluetoothLeDeviceStore>()
    val deviceData = MutableLiveData<LeDeviceItem>()
    val error = MutableLiveData<Boolean>(false)
    val soundPlaying = MutableLiveData<Boolean>(false)
    val connecting = MutableLiveData<Boolean>(false)
    val deviceAddress = MutableLiveData<String>()
    /**
     * When set, the view model is in single-device mode: scans feed deviceData instead of the
     * store, and stopScan leaves the report alone.
     */
    private var deviceItem: LeDeviceItem? = null

    /**
     * Ignore list reloaded from preferences on every startScan and matched with contains against
     * each scanned address.
     */
    private var ignore: String? = null

    /**
     * False until initViewModel has created the scanner.
     */
    val isScanning: Boolean
        get() = mScanner?.isScanning ?: false

    /**
     * Initialize Bluetooth Adapter and scanner
     */
    fun initViewModel(context: Activity) {
        mDeviceStore = BluetoothLeDeviceStore()
        mBluetoothAdapterWrapper = BluetoothAdapterWrapper(context.applicationContext)
        // mLeScanCallback is a property initializer, so it already exists when this runs, even
        // though it is declared below.
        mScanner = BluetoothLeScanner(mBluetoothAdapterWrapper, mLeScanCallback)
    }

    fun initCurrentDevice(deviceItem: LeDeviceItem) {
        this.deviceItem = deviceItem
    }

    fun stopScan() {
        if (mScanner?.isScanning == true) {
            mScanner?.stopScan()
        }
        if (deviceItem != null) {
            return
        }

        val tmpList = mutableListOf<LeDeviceItem>()
        mDeviceStore?.getDeviceList()?.let {
            for (device in it) {
                tmpList.add(LeDeviceItem(device))
            }
        }
        // A scan that the report has already stored is handed over as a record, so it is not saved
        // again.
        DevicesReportManager.getInstance().updateItemList(tmpList, tmpList.isNotEmpty() && tmpList.all { it.device.isSaved })
    }

    /**
     * Scan the BTLE devices with UI current context
     */
    fun startScan(context: Activity) {
        SharedPreferencesUtil.getInstance().putBoolean("has_setted", true)
        ignore = Utils.getString(App.mContext, DevicesReportManager.IGNORE_KEY, "")
        val btOn = mBluetoothAdapterWrapper.isBluetoothOn
        if (!mBluetoothAdapterWrapper.isBluetoothLeSupported) {
            Toast.makeText(context, "This device does not support BTLE. Cannot scan...",
                    Toast.LENGTH_LONG).show()
            return
        }
        // Clearing and posting the empty store resets the visible list even when Bluetooth is off
        // and no scan starts.
        mDeviceStore?.clear()
        deviceList.value = mDeviceStore
        mBluetoothAdapterWrapper.askUserToEnableBluetoothIfNeeded(context)
        // btOn was read before the enable prompt, so a scan starts only if Bluetooth was already
        // on; turning it on through the prompt needs another startScan call.
        if (btOn) {
            mScanner?.startScan()
        }
    }

    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->

        if (ignore?.contains(device.address) == true) {
            return@LeScanCallback
        }

        val dev = BluetoothLeDevice(
            device.address, device.name, device.bondState,
            device.bluetoothClass.deviceClass,
            ByteUtils.byteArrayToHexString(scanRecord),
            rssi, System.currentTimeMillis(), rssi,
            System.currentTimeMillis()
        )
        // Example: with deviceItem at address A, an advertisement from B is dropped and one from A
        // replaces deviceData with a fresh item.
        if (deviceItem == null) {
            mDeviceStore?.addDevice(dev)
            deviceList.value = mDeviceStore
        } else if (deviceItem?.device?.address != null && deviceItem?.device?.address == dev.address) {
            deviceData.value = LeDeviceItem(dev)
        }
    }
}
