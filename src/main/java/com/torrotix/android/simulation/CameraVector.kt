/*
 * Provides basic 3D float vector math (addition, uniform scaling, dot and cross products, and
 * scaling to unit length) as immutable operations that return new vectors.
 */
package com.torrotix.android.simulation

import kotlin.math.sqrt

data class CameraVector(
    val x: Float,
    val y: Float,
    val z: Float,
) {
    operator fun plus(other: CameraVector): CameraVector =
        CameraVector(x + other.x, y + other.y, z + other.z)

    operator fun times(scale: Float): CameraVector =
        CameraVector(x * scale, y * scale, z * scale)

    fun dot(other: CameraVector): Float =
        x * other.x + y * other.y + z * other.z

    /**
     * The cross product is right-handed: (1,0,0) cross (0,1,0) gives (0,0,1).
     */
    fun cross(other: CameraVector): CameraVector =
        CameraVector(
            x = y * other.z - z * other.y,
            y = z * other.x - x * other.z,
            z = x * other.y - y * other.x,
        )

    /**
     * Because of the lower bound, a vector shorter than 1e-4 comes out shorter than unit length,
     * and a zero vector stays zero.
     */
    fun normalized(): CameraVector {
        // Lower bound on the length avoids dividing by zero for a zero vector.
        val length = sqrt(dot(this)).coerceAtLeast(1e-4f)
        return CameraVector(x / length, y / length, z / length)
    }
}
