/*
 * Bundles a Typeface with functions for text support, per-weight lookup and weight mapping; by
 * default atWeight ignores its weight and returns typeface.
 */
package com.torrotix.android.references

import android.graphics.Typeface
import kotlin.ranges.ClosedFloatingPointRange

data class ReferenceFontChoice(
    val name: String,
    val typeface: Typeface,
    val supports: (String) -> Boolean,
    val family: String = name,
    val weightRange: ClosedFloatingPointRange<Float> = 400f..400f,
    val atWeight: (Float) -> Typeface = { typeface },
    val resolveWeight: (Float) -> Float = { it },
)
