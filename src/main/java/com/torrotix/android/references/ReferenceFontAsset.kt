/*
 * Records one font file's family, byte size, SHA-256 digest, URL and weight; weightAxis defaults
 * to null and bundled to false.
 */
package com.torrotix.android.references

import kotlin.ranges.ClosedFloatingPointRange

data class ReferenceFontAsset(
    val file: String,
    val name: String,
    val family: String,
    val bytes: Long,
    val sha256: String,
    val url: String,
    val weight: Float,
    val weightAxis: ClosedFloatingPointRange<Float>? = null,
    val bundled: Boolean = false,
)
