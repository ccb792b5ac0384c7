/*
 * Shows a list of items in a RecyclerView by handing each step to the binder core. The core gives
 * each item's view type, creates the holder for that type and returns the binder that fills the
 * holder at bind time.
 */
package com.valrivio.airtag.detector.ui.common.recyclerview

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter @JvmOverloads constructor(
	private val core: RecyclerViewBinderCore, items: List<RecyclerViewItem> = listOf(),
): RecyclerView.Adapter<BaseViewHolder<out RecyclerViewItem>>() {
	/**
	 * Own copy of the items: the constructor's list is copied in at init, so later changes to the
	 * caller's list are not seen until setData is called.
	 */
	private val list: MutableList<RecyclerViewItem> = mutableListOf()

	init {
		list.addAll(items)
	}

	override fun onCreateViewHolder(
		parent: ViewGroup, viewType: Int
	): BaseViewHolder<out RecyclerViewItem> {
		return core.create(parent, viewType)
	}

	override fun onBindViewHolder(holder: BaseViewHolder<out RecyclerViewItem>, position: Int) {
		val viewType = getItemViewType(position)
		val binder = core.getBinder(viewType)
		getItem(position).let { bind(binder, holder, it) }
	}

	companion object {
		@Suppress("UNCHECKED_CAST")
		private fun <T: RecyclerViewItem> bind(
			binder: BaseViewBinder<T>, holder: BaseViewHolder<*>, item: RecyclerViewItem
		) {
			// Erasure means both casts never fail here; an item of the wrong type only fails
			// later, inside the binder's own code.
			binder.bind(holder as BaseViewHolder<T>, item as T)
		}
	}

	override fun getItemCount() = list.size

	override fun getItemViewType(position: Int) = core.getViewType(getItem(position))

	fun getItem(position: Int) = list[position]

	fun setData(data: Collection<RecyclerViewItem>) {
		list.clear()
		list.addAll(data)
		// No diff is computed, so every visible row is rebound.
		notifyDataSetChanged()
	}
}
