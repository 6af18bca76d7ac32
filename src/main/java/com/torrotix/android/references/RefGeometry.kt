/*
 * Geometry value types measured in image-width fractions, with a rectangle's size, centre and hit
 * test.
 */
package com.torrotix.android.references

/** A point in image-width fractions. */
data class RefPoint(val x: Float, val y: Float)

/** A rectangle in image-width fractions. */
data class RefRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val center: RefPoint get() = RefPoint((left + right) / 2f, (top + bottom) / 2f)

    /**
     * Both edges count as inside, and tolerance widens every side. If left > right and tolerance
     * is 0, nothing is contained.
     */
    fun contains(point: RefPoint, tolerance: Float = 0f): Boolean =
        point.x in left - tolerance..right + tolerance && point.y in top - tolerance..bottom + tolerance
}
