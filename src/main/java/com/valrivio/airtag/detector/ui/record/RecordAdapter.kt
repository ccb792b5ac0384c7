/*
 * Lists saved scan records, showing each one's time and device count. Tapping a row loads the
 * devices stored under that record into DevicesReportManager and then asks the listener to open
 * the report, so the report screen reads the list chosen here.
 */
package com.valrivio.airtag.detector.ui.record

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem
import com.valrivio.airtag.detector.ui.main.recyclerview.model.ScanRecord
import com.valrivio.airtag.detector.ui.main.ui.DevicesReportManager
import com.valrivio.airtag.detector.util.Utils
import org.litepal.LitePal

class RecordAdapter : RecyclerView.Adapter<RecordViewHolder>(){

    private var actionListener: ActionListener? = null
    private val dataList = mutableListOf<ScanRecord>()

    interface ActionListener {
        fun goReport()
    }

    fun setActionListener(actionListener: ActionListener){
        this.actionListener = actionListener;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not reach it until the next call. notifyDataSetChanged then redraws every row.
     */
    fun updateData(dataList: MutableList<ScanRecord>){
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged();
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_list_layout, parent, false)
        return RecordViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        val scanRecord = dataList[position]
        holder.tvTime?.text = Utils.getDayTime(scanRecord.time)
        // The count is the list size stored when the record was saved, not a fresh count of its
        // device rows.
        holder.tvCount?.text = "${scanRecord.count} devices"
        holder.itemView.setOnClickListener {
            // Load the devices saved with this record, eagerly, and open the report
            DevicesReportManager.getInstance().updateItemList(LitePal.where("recordId == ?",scanRecord.id.toString()).find(LeDeviceItem::class.java,true),true)
            // This call comes after updateItemList so the opened report finds the selected
            // record's devices already loaded.
            actionListener?.goReport()
        }
    }

    override fun getItemCount(): Int = dataList.size


}
