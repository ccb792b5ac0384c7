/*
 * Details-screen adapter that adds nothing to the base class; all view creation and binding come
 * from the given core and items list.
 */
package com.valrivio.airtag.detector.ui.details

import com.valrivio.airtag.detector.ui.common.recyclerview.BaseRecyclerViewAdapter
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewBinderCore
import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem

class DetailsRecyclerAdapter(core: RecyclerViewBinderCore, items: List<RecyclerViewItem>): BaseRecyclerViewAdapter(core, items) {
}
