/*
 * Starts the app's shared services when the process starts.
 */
package com.valrivio.airtag.detector

import android.app.Application
import android.content.Context
import com.common.basesdk.report.ReportManager
import org.litepal.LitePal

class App : Application() {

    companion object {
        lateinit var mContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because SharedPreferencesUtil.getInstance reads mContext, which is unset
        // until this line runs.
        mContext = this
        LitePal.initialize(this)
        ReportManager.init(this)
    }
}
