/*
 * Base for binders of one item type: canBind says whether this binder accepts an item, bind fills
 * the holder, and the helpers read strings from the held context.
 */
package com.valrivio.airtag.detector.ui.common.recyclerview

import android.content.Context

import androidx.annotation.StringRes

import com.valrivio.airtag.detector.R

@Suppress("MemberVisibilityCanBePrivate")
abstract class BaseViewBinder<T: RecyclerViewItem>(protected val context: Context) {
	abstract fun canBind(item: RecyclerViewItem): Boolean
	abstract fun bind(holder: BaseViewHolder<T>, item: T)

	protected fun getString(@StringRes id: Int): String = context.getString(id)
	protected fun getString(@StringRes resId: Int, vararg formatArgs: Any): String =
		context.getString(resId, *formatArgs)

	/**
	 * Passes the arguments to the quoted-string format resource.
	 */
	protected fun getQuotedString(vararg formatArgs: Any) =
		getString(R.string.formatter_single_quoted_string, *formatArgs)
}
