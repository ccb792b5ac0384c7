/*
 * Shows the detail screen for the one device held by DevicesReportManager. It fills the name, bond
 * state, address and scan record, shows a distance estimated from the averaged RSSI, and plays a
 * looping animation. onViewCreated must load the device and build the service intent before
 * onActivityCreated wires the activity-scoped HomeViewModel, refreshes the distance from
 * deviceData and starts scanning behind a location permission check. The alarm button binds
 * BluetoothLeSoundService, which connects to each address posted to deviceAddress. When
 * soundPlaying turns false the service is unbound and scanning resumes, and onStop stores an
 * edited name as a RenameRecord that getDeviceName reads first.
 */
package com.valrivio.airtag.detector.ui.main.detail.ui.main

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.common.basesdk.report.ReportManager
import com.common.basesdk.view.BaseFragDialog
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.services.BluetoothLeSoundService
import com.valrivio.airtag.detector.ui.main.FlvorUtils
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.recyclerview.model.RenameRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.home.HomeViewModel
import com.valrivio.airtag.detector.util.DeviceFilterUtil
import com.valrivio.airtag.detector.util.SharedPreferencesUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Formatter

import kotlin.math.pow

import org.litepal.LitePal

class ReportDetailFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, because the device to show is read from
         * DevicesReportManager.currentItem in onViewCreated.
         */
        fun newInstance() = ReportDetailFragment()
    }

    /**
     * Obtained with the activity as owner, so any fragment of the same activity that asks the same
     * way gets this instance. It is assigned in onActivityCreated, and every observer and scan
     * call depends on that.
     */
    private lateinit var viewModel: HomeViewModel

    var messageView: TextView? = null
    private var tvName: EditText? = null
    private var tvState: TextView? = null
    private var tvAddress: TextView? = null
    private var tvRecord: TextView? = null
    private var lavScan: LottieAnimationView? = null
    private var fabAlarm: FloatingActionButton? = null
    /**
     * The item on screen, set in onViewCreated. A null item or a null inner device finishes the
     * activity instead.
     */
    var device: LeDeviceItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.report_detail_fragment, container, false)
    }

    /**
     * Built at the end of onViewCreated. toggleSound reads it, which is only reached from a click
     * after that method has returned.
     */
    private lateinit var gattServiceIntent: Intent

    /**
     * In the free flavor, sound may be toggled this many times, counted by the "free_sound_times"
     * preference.
     */
    private val limitTimes = 3

    /**
     * The same object is bound in toggleSound and unbound in the soundPlaying observer and
     * onDestroyView. Unbinding a connection that is not bound throws IllegalArgumentException,
     * which both unbind sites catch.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // service成功绑定，更新ui并开始进行蓝牙连接
            val bluetoothLeService = (service as BluetoothLeSoundService.LocalBinder).service
            // A failed init posts true to error, and the error observer then shows the
            // connect-failed toast.
            if (!bluetoothLeService.init()) {
                viewModel.error.postValue(true)
            } else {
                // A LiveData that already holds a value delivers it as soon as the observer
                // starts, so the address posted in onActivityCreated is connected at once. Any
                // later post connects again.
                viewModel.deviceAddress.observe(viewLifecycleOwner, Observer {
                    bluetoothLeService.connect(it)
                })
            }
        }

        // Android calls this only when the bound service is lost unexpectedly. Posting false to
        // soundPlaying runs the observer, which unbinds and restarts scanning.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            // service意外断开连接，更新ui
            viewModel.soundPlaying.postValue(false)
            viewModel.connecting.postValue(false)
        }
    }

    /**
     *  初始化ViewModel以及通过列表点击获得目标设备的数据
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[HomeViewModel::class.java]
        viewModel.initViewModel(requireActivity())
        // onViewCreated found no device and the screen is finishing.
        if (device?.device == null) return
        // Re-reads the shared current item; in the normal flow it is the same object that
        // onViewCreated stored in device.
        val currentItem = DevicesReportManager.getInstance().currentItem
        viewModel.initCurrentDevice(currentItem)
        // For an update about the shown device, the new RSSI is folded into the shown device's
        // running average, stamped with the current time, and the distance comes from that
        // average. Any other address shows the incoming item's own distance.
        viewModel.deviceData.observe(viewLifecycleOwner, Observer { data: LeDeviceItem ->
            requireActivity().runOnUiThread {
                if (device != null && device?.device?.address == data.device.address) {
                    device?.device?.updateRssiReading(
                        System.currentTimeMillis(),
                        data.device.rssi
                    )
                    messageView?.text = getDistance(device!!)
                } else {
                    messageView?.text = getDistance(data)
                }
            }
        })
        // Stored for the service: once bound, its observer connects to this address.
        viewModel.deviceAddress.postValue(DevicesReportManager.getInstance().currentItem.device.address)
        // On false, scanning restarts only if the unbind succeeds. When nothing was bound, the
        // exception skips startScanPrepare.
        viewModel.soundPlaying.observe(viewLifecycleOwner) { isPlaying: Boolean ->
            if (isPlaying) {
                // 声音开始播放
                Toast.makeText(activity, "Sounds start playing...", Toast.LENGTH_SHORT).show()
            } else {
                // 声音播放停止
                try {
                    context?.applicationContext?.unbindService(serviceConnection)
                    startScanPrepare()
                } catch (ignored: IllegalArgumentException) {
                }
            }
        }
        viewModel.error.observe(viewLifecycleOwner) { error: Boolean ->
            if (error) {
                Toast.makeText(activity, "AirTag connects failed", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // First scan for this screen, started once the observers are in place.
        startScanPrepare()
    }

    /**
     * Returns "" when the RSSI average can't be read. Otherwise it returns 10 raised to ((|rssi| -
     * 59) / 25) with two decimals and "m". Examples: -84 gives (84-59)/25 = 1, so "10.00m"; -59
     * gives "1.00m"; -34 gives "0.10m". Formatter uses the default locale, so the decimal
     * separator can be a comma.
     */
    fun getDistance(itemData: LeDeviceItem): String {
        var distance = ""
        val abs: Double
        try {
            abs = kotlin.math.abs(itemData.device.runningAverageRssi.toDouble())
        } catch (e: Exception) {
            return distance
        }
        val accuracy_target = 59
        val pow: Double = (abs - accuracy_target) / 25.0
        try {
            distance = Formatter().format("%.2f", 10.0.pow(pow)).toString() + "m"
        } catch (ignored: Exception) {
        } finally {
            // The return inside finally means a formatting failure still yields the empty string
            // rather than an exception.
            return distance
        }
    }

    /**
     *  初始化视图并创建GATT服务的Intent，准备开始音频播放
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageView = view.findViewById(R.id.message)
        tvName = view.findViewById(R.id.tvName)
        tvState = view.findViewById(R.id.tvState)
        tvAddress = view.findViewById(R.id.tvAddress)
        tvRecord = view.findViewById(R.id.tvRecord)
        lavScan = view.findViewById(R.id.lavScan)
        fabAlarm = view.findViewById(R.id.fabAlarm)

        device = DevicesReportManager.getInstance().currentItem
        // Finishing here leaves the views empty and gattServiceIntent unset. onActivityCreated
        // checks the same condition and returns early.
        if (device == null || device!!.device == null) {
            activity?.finish()
            return
        }
        tvName?.setText(getDeviceName(device!!))
        messageView?.text = getDistance(device!!)
        tvState?.text = device?.device?.bluetoothDeviceBondState
        tvAddress?.text = device?.device?.address
        tvRecord?.text = device?.device?.scanRecord
        initAnimation()

        // A non-AirTag device only gets a toast. In the free flavor, a stored count of 3 or more
        // opens the upgrade dialog. Otherwise sound is toggled and the count is increased.
        // Example: count 2 toggles and stores 3, so the next press shows the dialog. The count
        // grows on every toggle, stop presses included, in every flavor.
        fabAlarm?.setOnClickListener {
            if (!DeviceFilterUtil.isAirTagDevice(device!!.device)) {
                Toast.makeText(
                    activity, "Current device is not an AirTag.", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            var times = SharedPreferencesUtil.getInstance().getInt("free_sound_times", 0)
            if (FlvorUtils.isFree()) {
                if (times >= limitTimes) {
                    alarmTips()
                    return@setOnClickListener
                }
            }
            toggleSound()
            SharedPreferencesUtil.getInstance().putInt("free_sound_times", times + 1)
        }
        gattServiceIntent = Intent(
            context,
            BluetoothLeSoundService::class.java
        )
    }

    /**
     *  播放AirTag声音的监听函数
     */
    private fun toggleSound() {
        // Runs on every press, for both start and stop, and clears any earlier error before a new
        // attempt.
        viewModel.stopScan()
        viewModel.error.postValue(false)
        // Connects when soundPlaying is false, or when it is true while connecting is false.
        // Playing while connecting, or a null soundPlaying, takes the stop branch. Posting false
        // there triggers the observer that unbinds the service.
        if (viewModel.soundPlaying.value == false ||
            (viewModel.soundPlaying.value == true && viewModel.connecting.value == false)
        ) {
            Toast.makeText(activity, "AirTag connecting...", Toast.LENGTH_LONG).show()
            viewModel.connecting.postValue(true)
        } else {
            Toast.makeText(activity, "Sounds stop playing...", Toast.LENGTH_SHORT).show()
            viewModel.soundPlaying.postValue(false)
            return
        }
        // The application context binds here and also unbinds in the observer and onDestroyView;
        // binding and unbinding must use the same context. BIND_AUTO_CREATE starts the service if
        // needed, and the flow continues in onServiceConnected.
        context?.applicationContext
            ?.bindService(
                gattServiceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
    }

    /**
     * Shows a non-cancelable upgrade dialog: "Later" only dismisses it, "Yes" dismisses it and
     * calls goPRO.
     */
    private fun alarmTips() {
        activity?.apply {
            BaseFragDialog.Builder().setContentView(R.layout.dialog_layout)
                .setCancelable(false)
                .setGravity(Gravity.CENTER)
                .setAutoDismiss(false)
                .build()
                .setText(R.id.tvTitle, "AirGuard tips")
                .setText(
                    R.id.tvContent,
                    "Playing sound is not a feature of the lite version,\nTry the Full version."
                )
                .setText(R.id.tvOk, "Yes")
                .setText(R.id.tvCancel, "Later")
                .setListener(R.id.tvCancel, object : BaseFragDialog.OnListener {
                    override fun onClick(dialog: BaseFragDialog?, view: View?) {
                        dialog?.dismiss()
                    }
                })
                .setListener(R.id.tvOk, object : BaseFragDialog.OnListener {
                    override fun onClick(dialog: BaseFragDialog?, view: View?) {
                        dialog?.dismiss()
                        goPRO()
                    }
                })
                .show(this.supportFragmentManager, "")
        }
    }

    /**
     * Opens the store URL with ACTION_VIEW and reports a "click_rate" event.
     */
    private fun goPRO() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APPLICATION_ID")
            )
        )
        ReportManager.reportEvent(
            "click_rate"
        )
    }

    /**
     * Saves a rename only when the field is non-blank and differs from getDeviceName's current
     * result. Example: shown "AirTag", typed "Keys", saves a record with name "Keys" for this
     * address. An existing first record with a non-blank name is updated by its id. A missing
     * record, or one with a blank name, gets a new row instead.
     */
    override fun onStop() {
        if (tvName?.text == null || tvName!!.text!!.isBlank() ||
            tvName!!.text.toString() == getDeviceName(device!!)
        ) {
            // nothing changed
        } else {
            val renameRecord = RenameRecord()
            renameRecord.name = tvName?.text.toString()
            renameRecord.address = device?.device?.address!!

            val records = LitePal.where(
                "address == ?", device?.device?.address
            ).find(
                RenameRecord::class.java, true
            )
            if (records == null || records.isEmpty()) {
                renameRecord.save()
            } else {
                if (records[0].name?.isBlank() != true) {
                    renameRecord.update(records[0].id!!)
                } else {
                    renameRecord.save()
                }
            }
        }
        super.onStop()
    }

    /**
     * 获取通过点击获取目标设备的名称
     */
    private fun getDeviceName(item: LeDeviceItem): String {
        val records = LitePal.where(
            "address == ?", item.device.address
        ).find(
            RenameRecord::class.java, true
        )
        if (records != null && records.isNotEmpty()) {
            if (records[0].name?.isBlank() != true) {
                return records[0].name
            }
        }
        if (!item.device.name.isNullOrBlank()) {
            return item.device.name
        }
        return if (DeviceFilterUtil.isAirTagDevice(item.device)) {
            context?.getText(R.string.air_tag).toString()
        } else {
            context?.getText(R.string.unknown_device).toString()
        }
    }

    /**
     * 初始化动画
     */
    private fun initAnimation() {
        lavScan?.setImageAssetsFolder("lottie/")
        // Loads synchronously on the calling thread. A failed load leaves result.value null, and
        // the animation view then stays idle.
        val result = LottieCompositionFactory.fromAssetSync(context, "lottie/detail.json")
        if (result.value != null) {
            lavScan?.setComposition(result.value!!)
            lavScan?.scaleType = ImageView.ScaleType.CENTER_CROP
            lavScan?.repeatCount = LottieDrawable.INFINITE
            lavScan?.playAnimation()
        }
    }

    /**
     *  获取LOCATION权限
     */
    private fun startScanPrepare() {
        // Android Q and later ask for fine location, and M through P ask for coarse. Below M no
        // runtime request is made and the scan starts directly. A denial shows the matching
        // message and does not scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val message: Int
            val permission: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                message = R.string.permission_not_granted_fine_location
                permission = Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                message = R.string.permission_not_granted_coarse_location
                permission = Manifest.permission.ACCESS_COARSE_LOCATION
            }
            val permissions = arrayOf(permission)
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                this, permissions, object : PermissionsResultAction() {
                    override fun onGranted() {
                        viewModel.startScan(requireActivity())
                    }

                    override fun onDenied(permission: String) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                })
        } else {
            viewModel.startScan(requireActivity())
        }
    }

    override fun onPause() {
        super.onPause()
        // Scanning restarts from onActivityCreated or after the sound stops, not on resume.
        viewModel.stopScan()
    }

    override fun onDestroyView() {
        // A sound still connecting or playing keeps the service bound: it is released with the view.
        try {
            context?.applicationContext?.unbindService(serviceConnection)
        } catch (ignored: IllegalArgumentException) {
        }
        super.onDestroyView()
    }

    /**
     * Hands the results to PermissionsManager, which resolves the pending action from
     * startScanPrepare and calls onGranted or onDenied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
    }

}
