/*
 * Immutable value holding two counts and a level, with generated equality.
 */
package com.valrivio.airtag.detector.ui.main.ui.home

data class ScanResult (
    val deviceNum: Int,
    val susNum: Int,
    val level: Int
)
