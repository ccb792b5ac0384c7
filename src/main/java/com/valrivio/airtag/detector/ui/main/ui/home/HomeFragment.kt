/*
 * Runs the home scan screen. A button starts and stops a Bluetooth LE scan through HomeViewModel,
 * and each device-list update becomes rows for HomeAdapter plus two counts: all devices, and those
 * with an estimated distance under 2 m. Starting first asks for location permission where needed,
 * then plays the animation, starts the scan and posts a 40 s stop. Stopping, by button or timer,
 * goes through jumpToReport, which rates the result and opens the report if any devices were
 * counted. The counts live in fields shared by the observer, the stop path and goReport.
 */
package com.valrivio.airtag.detector.ui.main.ui.home

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieResult
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.valrivio.airtag.bluetoothlelib.device.BluetoothLeDevice
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.containers.BluetoothLeDeviceStore
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity
import com.valrivio.airtag.detector.ui.main.ui.report.ReportActivity
import com.valrivio.airtag.detector.util.Utils
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.pow

class HomeFragment : Fragment() {

    /**
     * Created in onActivityCreated, which runs after onViewCreated; the click handlers registered
     * there only read it when tapped, by which time it exists.
     */
    private lateinit var homeViewModel: HomeViewModel
    var messageView: TextView? = null
    var tvSus: TextView? = null
    private var btnAction: Button? = null
    private var tvState: TextView? = null
    private var rcvRecord: RecyclerView? = null
    private var lavScan: LottieAnimationView? = null
    var adapter: HomeAdapter? = null
    /**
     * Counts from the latest list update. The observer writes them; showResult, jumpToReport and
     * goReport read them.
     */
    var susNum: Int = 0
    var totalNum: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)
        homeViewModel.initViewModel(requireActivity())

        //Observe the scanned device list and refresh the counters and the list on each change.
        homeViewModel.deviceList.observe(
            viewLifecycleOwner,
            Observer<BluetoothLeDeviceStore> { deviceList ->

                val itemList = ArrayList<LeDeviceItem>()
                // Each device is wrapped for the adapter; ordering is left to
                // DevicesReportManager.listSort below.
                for (device in deviceList.deviceList) {
                    itemList.add(LeDeviceItem(device))
                }



                // runOnUiThread runs the block at once when already on the main thread and posts
                // it otherwise, so views are only touched on the main thread.
                requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {

                        // Counted afresh from the whole list in this update, so the totals
                        // describe only this list, not a running sum.
                        var totalNum = 0
                        var susNum = 0
                        for (device in deviceList.deviceList) {
                            //devices closer than 2 m count as suspicious
                            val distance = getDistance(device)
                            if (distance < 2) {
                                susNum++
                            }
                            totalNum++
                        }

                        messageView?.text = getLastString(
                            totalNum.toString(),
                            "$totalNum devices found"
                        )
                        tvSus?.text = getLastString(
                            susNum.toString(),
                            "$susNum suspicious devices"
                        )


                        // Copied to the fields so the stop path and goReport see the newest
                        // counts.
                        this@HomeFragment.susNum = susNum
                        this@HomeFragment.totalNum = totalNum

                        adapter?.updateData(
                            DevicesReportManager.getInstance().listSort(itemList)
                        )
                    }

                })
            })
    }

    /**
     * Same formula as the list rows, but from the device's rssi instead of the running average.
     * For example, -65 gives 6 / 25.0 = 0.24 and 10^0.24 ≈ 1.74, under 2 so the device is
     * suspicious; -70 gives 10^0.44 ≈ 2.75. An exception leaves the result at 0.0, which also
     * counts as under 2.
     */
    internal fun getDistance(device: BluetoothLeDevice): Double {
        var result: Double = 0.0

        try {
            val rssi = abs(device.rssi)
            result = 10.0.pow((rssi - 59) / (10 * 2.5))
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Enlarges the first front.length characters of wholeString, the leading count, to the size
     * from Utils.dp2px(context, 20f). For "12 devices found" only "12" is enlarged.
     * INCLUSIVE_EXCLUSIVE extends the span to text inserted at its start but not at its end.
     */
    internal fun getLastString(front: String, wholeString: String): CharSequence {

        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(wholeString)
        spannableStringBuilder.setSpan(
            AbsoluteSizeSpan(Utils.dp2px(context, 20f)),
            0,
            front.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return spannableStringBuilder
    }

    /**
     * Loads the Lottie file synchronously on the calling thread. If loading yields no composition
     * the view is left as it was; otherwise the animation repeats without end once played.
     */
    private fun switchAnimation(filePath: String, play: Boolean = false) {
        val composition: LottieResult<LottieComposition> =
            LottieCompositionFactory.fromAssetSync(context, filePath)
        if (composition.value != null) {
            lavScan?.setComposition(composition.value!!)
            lavScan?.setScaleType(ImageView.ScaleType.CENTER_CROP)
            lavScan?.setRepeatCount(LottieDrawable.INFINITE)
            if (play) {
                lavScan?.playAnimation()
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lavScan = view.findViewById(R.id.lavScan)
        // Images used by the animation are looked up in this assets folder; it is set before the
        // composition is loaded.
        lavScan?.setImageAssetsFolder("lottie/");
        // Loaded paused; playback begins in startScan.
        switchAnimation("lottie/home.json", false)


        tvSus = view.findViewById(R.id.tvSus)
        messageView = view.findViewById(R.id.message)
        btnAction = view.findViewById(R.id.btAction)
        tvState = view.findViewById(R.id.tvState)
        rcvRecord = view.findViewById(R.id.rcvRecord)

        btnAction?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The same button starts and stops; while scanning it ends the scan through
                // jumpToReport.
                if (homeViewModel.isScanning) {
                    //stop
                    jumpToReport()
                } else {
                    //start
                    tvState?.text = "Searching for devices..."
                    tvState?.setTextColor(resources.getColor(R.color.white))
                    messageView?.text = "0 devices found"
                    tvSus?.text = "0 suspicious devices"
                    // Counters and labels are reset before starting, so a stop before the first
                    // update does not act on the previous scan's counts.
                    susNum = 0
                    totalNum = 0
                    startScanPrepare()
                    btnAction?.text = "STOP"
                }
            }
        })


        rcvRecord?.layoutManager = LinearLayoutManager(requireContext())
        adapter = HomeAdapter()
        rcvRecord?.adapter = adapter
        // Row taps open the detail screen; by then the adapter has stored the tapped item in
        // DevicesReportManager.
        adapter?.setActionListener(object : HomeAdapter.ActionListener {
            override fun goDetail() {
                startActivity(Intent(context, ReportDetailActivity::class.java))
            }
        })


        // The count labels and the animation all lead to the report, subject to the checks in
        // goReport.
        tvSus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goReport()
            }
        })
        val tvNum = view.findViewById<TextView>(R.id.tvNum)
        tvNum?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goReport()
            }
        })

        lavScan?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goReport()
            }

        })

    }

    /**
     * Opens the report only between scans and only if the last scan counted at least one device;
     * otherwise a tap does nothing.
     */
    private fun goReport() {
        if (!homeViewModel.isScanning) {
            if (totalNum > 0) startActivity(Intent(context, ReportActivity::class.java))
        }


    }

    /**
     * Kept local so it only runs from here, after any needed permission is granted: it plays the
     * animation, starts the scan and arms the 40 s stop timer.
     */
    private fun startScanPrepare() {
        fun startScan() {
            lavScan?.playAnimation()
            homeViewModel.startScan(requireActivity())
            delayStop()
        }

        // Below API 23 permissions are granted at install, so the scan starts at once. From API 29
        // fine location is requested; on 23 to 28, coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionGroup: String
            val permissionMessage: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionGroup = Manifest.permission.ACCESS_FINE_LOCATION
                permissionMessage = R.string.permission_not_granted_fine_location
            } else {
                permissionGroup = Manifest.permission.ACCESS_COARSE_LOCATION
                permissionMessage = R.string.permission_not_granted_coarse_location
            }

            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                this,
                arrayOf(permissionGroup),
                object : PermissionsResultAction() {

                    override fun onGranted() {
                        startScan()
                    }

                    // On denial a toast with the matching message is shown and no scan is started.
                    override fun onDenied(permission: String) {
                        Toast.makeText(context, permissionMessage, Toast.LENGTH_SHORT).show()
                    }
                })
        } else {
            startScan()
        }
    }

    /**
     * A single instance, so delayStop can remove exactly the callback it posted.
     */
    private val delayStopRunnable = object : Runnable {
        override fun run() {
            jumpToReport()
        }
    }

    /**
     * Stops the scan automatically after 40 s. jumpToReport does nothing unless a scan is running
     * when this fires. An earlier scan's timer is dropped, so it cannot end this one.
     */
    fun delayStop() {
        messageView?.removeCallbacks(delayStopRunnable)
        messageView?.postDelayed(delayStopRunnable, 40000L)

    }

    /**
     * The animation is paused in every case; stopping, rating and navigation happen only while a
     * scan is active.
     */
    private fun jumpToReport() {
        lavScan?.pauseAnimation()
        if (homeViewModel.isScanning) {
            homeViewModel.stopScan()
            showResult()
            btnAction?.text = "SCAN"
            // With zero devices counted only a toast appears; otherwise the report screen opens.
            if (totalNum <= 0) Toast.makeText(context, "No devices found!", Toast.LENGTH_SHORT)
                .show() else
                startActivity(Intent(context, ReportActivity::class.java))
        }
    }

    /**
     * Rates by the suspicious count: 3 or more is Dangerous, exactly 2 is Warning, and 0 or 1 is
     * Safe.
     */
    private fun showResult() {

        if (susNum >= 3) {
            tvState?.text = "Dangerous"
            tvState?.setTextColor(resources.getColor(R.color.color_red))
        } else if (susNum > 1) {
            tvState?.text = "Warning"
            tvState?.setTextColor(resources.getColor(R.color.color_yellow))
        } else {
            tvState?.text = "Safe"
            tvState?.setTextColor(resources.getColor(R.color.color_green))
        }
    }

    /**
     * Any scan is stopped whenever the fragment pauses and the button is reset; unlike
     * jumpToReport, this shows no rating and opens no report.
     */
    override fun onPause() {
        super.onPause()
        homeViewModel.stopScan()
        lavScan?.pauseAnimation()
        btnAction?.text = "SCAN"
    }


    /**
     * Forwards the results to PermissionsManager, which needs them to call onGranted or onDenied
     * for requests made from this fragment.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
    }


}
