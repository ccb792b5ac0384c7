/*
 * Holder that exposes its item view and carries the item type its binders expect.
 */
package com.valrivio.airtag.detector.ui.common.recyclerview

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T : RecyclerViewItem>(val view: View) :
    RecyclerView.ViewHolder(view)
