package com.valrivio.airtag.detector.ui.details.recyclerview.model

import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem

/**
 * A RecyclerViewItem showing a TextView.
 */
class TextItem(val text: CharSequence) : RecyclerViewItem
