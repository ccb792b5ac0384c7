/*
 * Masking with 0xFF maps negative bytes to 128–255, outside ' '..'~', so they become dots.
 */
package com.valrivio.airtag.detector.kt

object ByteArrayExt {
    /**
     * Each byte as its character; a byte that doesn't print becomes a dot.
     */
    fun toCharString(bytes: ByteArray): String =
        bytes.joinToString("") { val c = (it.toInt() and 0xFF).toChar(); if (c in ' '..'~') c.toString() else "." }
}
