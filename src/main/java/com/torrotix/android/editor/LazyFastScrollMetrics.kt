/*
 * Pairs a visibility flag with a thumb height in pixels.
 */
package com.torrotix.android.editor

internal data class LazyFastScrollMetrics(
    val visible: Boolean,
    val thumbHeightPx: Float,
)
