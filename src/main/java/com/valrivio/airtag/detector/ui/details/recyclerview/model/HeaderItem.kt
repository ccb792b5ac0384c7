package com.valrivio.airtag.detector.ui.details.recyclerview.model

import com.valrivio.airtag.detector.ui.common.recyclerview.RecyclerViewItem

/**
 * A RecyclerViewItem showing a header.
 */
class HeaderItem(val text: CharSequence) : RecyclerViewItem
