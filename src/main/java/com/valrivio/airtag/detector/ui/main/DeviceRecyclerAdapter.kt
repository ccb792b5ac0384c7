/*
 * Adds nothing to BaseRecyclerViewAdapter and only passes the given binder core to its
 * constructor.
 */
package com.valrivio.airtag.detector.ui.main

import com.valrivio.airtag.detector.ui.common.recyclerview.BaseRecyclerViewAdapter
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewBinderCore

class DeviceRecyclerAdapter(core: RecyclerViewBinderCore) : BaseRecyclerViewAdapter(core)
