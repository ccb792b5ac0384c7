/*
 * isFree compares FLAVOR with the same literal, so it returns true.
 */
package com.valrivio.airtag.detector.ui.main

object FlvorUtils {
    /** This build is the free flavour: its sound plays are capped. */
    private const val FLAVOR = "free"

    fun isFree() = FLAVOR == "free"
}
