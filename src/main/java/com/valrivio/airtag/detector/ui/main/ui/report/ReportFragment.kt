/*
 * Shows the device list held by DevicesReportManager, filtered by three category checkboxes and a
 * stored ignore list, and saves that list to the database as one ScanRecord with linked device
 * items when the view is torn down. onViewCreated wires the RecyclerView and checkboxes and loads
 * the full list. onResume then schedules a filtered refresh, and every checkbox change reruns the
 * same filter. The manager's record flag decides whether the current list still needs saving, and
 * this class sets it after the save check.
 */
package com.valrivio.airtag.detector.ui.main.ui.report

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.App
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.recyclerview.model.ScanRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.ui.main.ui.detail.ReportDetailActivity
import com.valrivio.airtag.detector.util.DeviceFilterUtil
import com.valrivio.airtag.detector.util.Utils

class ReportFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        fun newInstance() = ReportFragment()
    }

    private lateinit var viewModel: ReportViewModel
    private var adapter: ReportAdapter? = null
    private var rcvReport: RecyclerView? = null
    private var cbAirtag: CheckBox? = null
    private var cbApple: CheckBox? = null
    private var cbOther: CheckBox? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.report_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcvReport = view.findViewById(R.id.rcvReport)
        cbAirtag = view.findViewById(R.id.cbAirTag)
        cbApple = view.findViewById(R.id.cbApple)
        cbOther = view.findViewById(R.id.cbOthers)

        rcvReport?.layoutManager = LinearLayoutManager(requireContext())
        adapter = ReportAdapter()
        rcvReport?.adapter = adapter
        adapter?.setActionListener(object : ReportAdapter.ActionListener{
            override fun goDetail() {
                startActivity(Intent(context, ReportDetailActivity::class.java))
            }

        })

        // This first load is unfiltered, so ignored and unchecked devices stay visible until the
        // delayed refresh in onResume or a checkbox change.
        adapter?.updateData(DevicesReportManager.getInstance().itemList)

        cbAirtag?.setOnCheckedChangeListener(this)
        cbApple?.setOnCheckedChangeListener(this)
        cbOther?.setOnCheckedChangeListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ReportViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Posting through a view runs the refresh on the main thread 600 ms later, after the
        // checkboxes have their current state.
        cbAirtag?.postDelayed({
            updateData()
        },600)
    }

    override fun onDestroyView() {
        // Saving needs a non-empty list that has not yet been recorded, so a list reopened from a
        // saved record is not stored a second time.
        if (!DevicesReportManager.getInstance().itemList.isNullOrEmpty()&&!DevicesReportManager.getInstance().isRecord()){
            val scanRecord = ScanRecord(System.currentTimeMillis(),DevicesReportManager.getInstance().itemList.size)
            // The record is saved first so LitePal assigns its id, which each device item then
            // stores as recordId. Saving the items before it would link them to no record.
            scanRecord.save()
            for (item in DevicesReportManager.getInstance().itemList){
                item.recordId = scanRecord.id
                item.save()
            }
        }
        // The list shown here is now stored, so it is not saved again; updateItemList sets the
        // flag for the next list.
        DevicesReportManager.getInstance().setRecord(true)
        super.onDestroyView()
    }

    /**
     * All three checkboxes share this listener, so any toggle rebuilds the whole filtered list.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        updateData()
    }

    // Shows only non-ignored devices whose category checkbox is checked
    private fun updateData(){
        // The ignore list is one stored string, and a device is dropped when its address appears
        // anywhere in it.
        val ignoreList: String = Utils.getString(App.mContext, DevicesReportManager.IGNORE_KEY, "")
        // The adapter is null until onViewCreated has run.
        if (null!=adapter){
            val deviceList = DevicesReportManager.getInstance().itemList
            // The ignore check comes first, so an ignored device stays hidden even if its category
            // is checked. Otherwise a device is shown when any category it matches is checked. For
            // example, a device that is both AirTag and Apple still shows with only Apple checked.
            // Null items are dropped by the ?: false.
            val datas = deviceList.filter { item ->
                item?.run {
                    if (ignoreList.contains(device.address)){
                        return@filter false
                    }
                    if (DeviceFilterUtil.isAirTagDevice(device)&&cbAirtag?.isChecked == true){
                        return@filter true
                    }
                    if (DeviceFilterUtil.isAppleDevice(device)&&cbApple?.isChecked == true){
                        return@filter true
                    }
                    if (DeviceFilterUtil.isOtherDevice(device)&&cbOther?.isChecked==true){
                        return@filter true
                    }
                    return@filter false
                } ?: false
            }.toMutableList()
            adapter?.updateData(datas)
        }
    }

}
