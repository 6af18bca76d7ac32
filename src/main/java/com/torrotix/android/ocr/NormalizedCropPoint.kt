/*
 * Holds a two-coordinate crop point.
 */
package com.torrotix.android.ocr

data class NormalizedCropPoint(
    val x: Float,
    val y: Float,
) {
    /**
     * Snaps each coordinate into 0..1, e.g. -0.2 becomes 0.
     */
    fun clamped(): NormalizedCropPoint =
        NormalizedCropPoint(
            x = x.coerceIn(0f, 1f),
            y = y.coerceIn(0f, 1f),
        )
}
