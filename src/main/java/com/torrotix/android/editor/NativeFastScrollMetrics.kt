/*
 * Immutable fast-scroll geometry: maximum scroll offset, track bounds, thumb position.
 */
package com.torrotix.android.editor

internal data class NativeFastScrollMetrics(
    val maximumScrollY: Int,
    val trackTop: Float,
    val trackBottom: Float,
    val thumbTop: Float,
    val thumbHeight: Float,
)
