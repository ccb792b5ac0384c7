/*
 * Registers one binder, layout and holder factory per view type, and resolves each item to the
 * binder that claims it.
 */
package com.valrivio.airtag.detector.ui.common.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * The binders of a list; a binder's view type is its index.
 */
class RecyclerViewBinderCore {
    /**
     * The three lists stay parallel because add appends to all of them, so one index picks a
     * binder together with its layout and holder factory.
     */
    private val binders = mutableListOf<BaseViewBinder<out RecyclerViewItem>>()
    private val layouts = mutableListOf<Int>()
    private val holders = mutableListOf<(View) -> BaseViewHolder<out RecyclerViewItem>>()

    fun <T : RecyclerViewItem> add(
        binder: BaseViewBinder<T>, @LayoutRes layout: Int, holder: (View) -> BaseViewHolder<T>
    ) {
        binders.add(binder)
        layouts.add(layout)
        holders.add(holder)
    }

    /**
     * The first binder whose canBind accepts the item wins, and if none does the result is -1.
     */
    fun getViewType(item: RecyclerViewItem) = binders.indexOfFirst { it.canBind(item) }

    fun create(parent: ViewGroup, viewType: Int): BaseViewHolder<out RecyclerViewItem> =
        holders[viewType](LayoutInflater.from(parent.context).inflate(layouts[viewType], parent, false))

    @Suppress("UNCHECKED_CAST")
    fun getBinder(viewType: Int) = binders[viewType] as BaseViewBinder<RecyclerViewItem>
}
