/*
 * Holds one coordinate frame's translation, fine offset and rotation for each axis, with every
 * component defaulting to zero, and can produce a copy with non-finite components cleared.
 */
package com.torrotix.android.simulation

data class CoordinateFrame(
    val translationX: Double = 0.0,
    val translationY: Double = 0.0,
    val translationZ: Double = 0.0,
    val fineX: Double = 0.0,
    val fineY: Double = 0.0,
    val fineZ: Double = 0.0,
    val rotationX: Double = 0.0,
    val rotationY: Double = 0.0,
    val rotationZ: Double = 0.0,
) {
    /**
     * Each of the nine components is checked on its own, so a NaN rotationY becomes 0.0 while the
     * finite components are copied unchanged.
     */
    fun normalized(): CoordinateFrame = CoordinateFrame(
        translationX = translationX.normalizedNumber(),
        translationY = translationY.normalizedNumber(),
        translationZ = translationZ.normalizedNumber(),
        fineX = fineX.normalizedNumber(),
        fineY = fineY.normalizedNumber(),
        fineZ = fineZ.normalizedNumber(),
        rotationX = rotationX.normalizedNumber(),
        rotationY = rotationY.normalizedNumber(),
        rotationZ = rotationZ.normalizedNumber(),
    )

    // Infinite and NaN values fall back to zero.
    private fun Double.normalizedNumber(): Double =
        if (isFinite()) this else 0.0
}
