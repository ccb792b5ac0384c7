package com.valrivio.airtag.detector.ui.common.recyclerview

/**
 * Marks the models that a BaseRecyclerViewAdapter lists.
 */
interface RecyclerViewItem
