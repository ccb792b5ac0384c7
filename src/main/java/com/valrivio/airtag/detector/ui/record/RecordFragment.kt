/*
 * Shows every saved scan record from the LitePal database, newest first, through RecordAdapter.
 * When a row is tapped, the adapter has already loaded that record's devices into
 * DevicesReportManager, and this fragment then starts ReportActivity to display them. The list is
 * read once in onViewCreated, so records saved while this view exists appear only after the view
 * is created again.
 */
package com.valrivio.airtag.detector.ui.record

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrivio.airtag.detector.R
import com.valrivio.airtag.detector.ui.main.recyclerview.model.ScanRecord
import com.valrivio.airtag.detector.ui.main.ui.report.ReportActivity
import org.litepal.LitePal

class RecordFragment : Fragment() {

    companion object {
        fun newInstance() = RecordFragment()
    }

    private lateinit var viewModel: RecordViewModel
    private var adapter: RecordAdapter? = null
    private var rcvReport: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.record_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcvReport = view.findViewById(R.id.rcvReport)

        rcvReport?.layoutManager = LinearLayoutManager(requireContext())
        adapter = RecordAdapter()
        rcvReport?.adapter = adapter
        adapter?.setActionListener(object : RecordAdapter.ActionListener{
            override fun goReport() {
                // ReportActivity relies on RecordAdapter having just put the chosen record's
                // devices into DevicesReportManager.
                startActivity(Intent(context, ReportActivity::class.java))
            }

        })
        // Sorting by the time column descending puts the most recent scan at the top.
        val allData = LitePal.order("time desc").find(ScanRecord::class.java)
        // An empty result only shows a toast. The empty list is still passed on, so the
        // RecyclerView shows no rows.
        if (allData.isNullOrEmpty()){
            Toast.makeText(context,"No scan records!",Toast.LENGTH_SHORT).show()
        }
        adapter?.updateData(allData.toMutableList())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(RecordViewModel::class.java)
    }


}
