/*
 * Keeps an orthonormal camera frame and turns path points into screen coordinates by taking their
 * components along right and up. Orbit and roll return a new rotated frame instead of changing
 * this one, so callers must keep the returned basis.
 */
package com.torrotix.android.simulation

import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class CameraBasis(
    val right: CameraVector,
    val up: CameraVector,
    val back: CameraVector
) {
    /** Torna modunda X değeri yarıya indirilerek sahne konumuna çevrilir. */
    fun scenePosition(point: PathPoint, isTurningMode: Boolean): CameraVector {
        // In turning mode X is halved, so x = 40 becomes scene coordinate 20.
        val x = if (isTurningMode) point.x / 2f else point.x
        return CameraVector(point.y, point.z, x)
    }

    fun project(point: PathPoint, isTurningMode: Boolean): Pair<Float, Float> {
        val world = scenePosition(point, isTurningMode)
        // The component along back is dropped, so the projection is orthographic.
        return world.dot(right) to world.dot(up)
    }

    fun projectDirection(x: Float, y: Float, z: Float): Pair<Float, Float> {
        val world = CameraVector(y, z, x)
        return world.dot(right) to world.dot(up)
    }

    /**
     * Sürükleme, kameranın ekran üst ve sağ eksenleri etrafında döndürülmesine çevrilir.
     */
    fun orbit(deltaX: Float, deltaY: Float): CameraBasis {
        // Drags are clamped to ±80 px, so deltaX = 100 gives yaw = -80 × 0.0045 = -0.36 rad.
        val yaw = (-deltaX.coerceIn(-80f, 80f)) * ORBIT_RADIANS_PER_PIXEL
        val pitch = (-deltaY.coerceIn(-80f, 80f)) * ORBIT_RADIANS_PER_PIXEL
        val rotationAxis = up * yaw + right * pitch
        val axisLength = sqrt(rotationAxis.dot(rotationAxis))
        // A near-zero or non-finite axis leaves the basis unchanged, which also avoids dividing by
        // it on the next line.
        if (axisLength.isNaN() || axisLength.isInfinite() || axisLength < 1e-4f) return this
        val axis = rotationAxis * (1f / axisLength)
        val nextBack = rotate(back, axis, axisLength).normalized()
        // Right and up are rebuilt from cross products, so the frame stays orthogonal despite
        // float drift.
        val nextRight = rotate(up, axis, axisLength).normalized().cross(nextBack).normalized()
        val nextUp = nextBack.cross(nextRight).normalized()
        return CameraBasis(nextRight, nextUp, nextBack)
    }

    fun roll(angle: Float): CameraBasis {
        if (angle.isNaN() || angle.isInfinite() || angle.absoluteValue < 1e-4f) return this
        // Bakış ekseni korunur; taban vektörleri yeniden dikleştirilip normalleştirilir.
        val nextUp = rotate(up, back, angle).normalized()
        val nextRight = nextUp.cross(back).normalized()
        val nextActualUp = back.cross(nextRight).normalized()
        return CameraBasis(nextRight, nextActualUp, back)
    }

    private fun rotate(vector: CameraVector, axis: CameraVector, radians: Float): CameraVector {
        val cosine = cos(radians)
        val sine = sin(radians)
        // Rodrigues' rotation, which is correct only for a unit-length axis.
        return vector * cosine + axis.cross(vector) * sine + axis * (axis.dot(vector) * (1f - cosine))
    }

    companion object {
        const val ORBIT_RADIANS_PER_PIXEL = 0.0045f
    }

}
