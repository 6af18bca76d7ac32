/*
 * Models a coordinate frame as an immutable value: a linear map given by three basis vectors
 * pivoting about a rotation center, then a translation, then per-axis mirroring about fixed
 * centers. apply maps points forward through these steps and unapply maps them back. Each builder
 * method returns a modified copy, so callers must keep the returned instance. reversesWinding
 * probes apply to tell whether arcs in a plane change direction.
 */
package com.torrotix.android.simulation

import kotlin.math.cos
import kotlin.math.sin

/**
 * The basis vectors are the images of the unit axes and act as matrix columns; the defaults give
 * the identity.
 */
data class CoordinateTransform(
    val translation: MotionPlaneGeometry.Point3 = point(0.0, 0.0, 0.0),
    private val basisX: MotionPlaneGeometry.Point3 = point(1.0, 0.0, 0.0),
    private val basisY: MotionPlaneGeometry.Point3 = point(0.0, 1.0, 0.0),
    private val basisZ: MotionPlaneGeometry.Point3 = point(0.0, 0.0, 1.0),
    val rotationCenter: MotionPlaneGeometry.Point3 = point(0.0, 0.0, 0.0),
    val linearAuxiliaryOffset: MotionPlaneGeometry.Point3 = point(0.0, 0.0, 0.0),
    private val fanucMirrorCenters: Map<String, Double> = emptyMap(),
    val fanucRotationActive: Boolean = false
) {
    private fun linear(p: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 =
        point(
            basisX.x * p.x + basisY.x * p.y + basisZ.x * p.z,
            basisX.y * p.x + basisY.y * p.y + basisZ.y * p.z,
            basisX.z * p.x + basisY.z * p.y + basisZ.z * p.z
        )

    /**
     * Mirrors each coordinate that has a center entry: with an X center of 5, x = 3 becomes 7.
     * Applying it twice returns the input.
     */
    private fun reflect(p: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 = point(
        fanucMirrorCenters["X"]?.let { 2 * it - p.x } ?: p.x,
        fanucMirrorCenters["Y"]?.let { 2 * it - p.y } ?: p.y,
        fanucMirrorCenters["Z"]?.let { 2 * it - p.z } ?: p.z
    )

    fun apply(p: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 {
        // Shifting by rotationCenter before and after the linear map makes the rotation pivot
        // there, not at the origin.
        val rotated = linear(point(
            p.x + linearAuxiliaryOffset.x - rotationCenter.x,
            p.y + linearAuxiliaryOffset.y - rotationCenter.y,
            p.z + linearAuxiliaryOffset.z - rotationCenter.z
        ))
        val rotatedPoint = point(
            rotated.x + rotationCenter.x + translation.x,
            rotated.y + rotationCenter.y + translation.y,
            rotated.z + rotationCenter.z + translation.z
        )
        return reflect(rotatedPoint)
    }

    fun unapply(p: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 {
        // Undoes apply in reverse order; reflect is its own inverse, so it comes first.
        val q = reflect(p)
        val translated = point(
            q.x - rotationCenter.x - translation.x,
            q.y - rotationCenter.y - translation.y,
            q.z - rotationCenter.z - translation.z
        )
        // Dotting with each basis vector multiplies by the transposed matrix, which equals the
        // inverse for the orthonormal bases that rotated and siemensMirrored build.
        return point(
            dot(translated, basisX) + rotationCenter.x - linearAuxiliaryOffset.x,
            dot(translated, basisY) + rotationCenter.y - linearAuxiliaryOffset.y,
            dot(translated, basisZ) + rotationCenter.z - linearAuxiliaryOffset.z
        )
    }

    fun translated(values: Map<String, Float>, incremental: Boolean): CoordinateTransform {
        // In absolute mode a missing axis keeps its current translation; in incremental mode it
        // adds zero.
        val t = point(
            values["X"]?.toDouble() ?: if (incremental) 0.0 else translation.x,
            values["Y"]?.toDouble() ?: if (incremental) 0.0 else translation.y,
            values["Z"]?.toDouble() ?: if (incremental) 0.0 else translation.z
        )
        // Incremental shifts are taken in the rotated frame: after a 90° Z rotation, X = 10
        // becomes (0, 10, 0) before being added.
        val translated = if (incremental) linear(t) else t
        return copy(
            translation = if (incremental) point(
                translation.x + translated.x,
                translation.y + translated.y,
                translation.z + translated.z
            ) else translated
        )
    }

    fun rotated(values: Map<String, Float>, incremental: Boolean): CoordinateTransform {
        fun rotate(source: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 {
            var p = source
            // Rotations about X, Y, then Z are applied in turn; a missing axis gives 0° and no
            // change.
            listOf("X", "Y", "Z").forEach { axis ->
                val radians = (values[axis]?.toDouble() ?: 0.0) * Math.PI / 180.0
                val cosine = cos(radians)
                val sine = sin(radians)
                p = when (axis) {
                    "X" -> point(p.x, p.y * cosine - p.z * sine, p.y * sine + p.z * cosine)
                    "Y" -> point(p.x * cosine + p.z * sine, p.y, -p.x * sine + p.z * cosine)
                    else -> point(p.x * cosine - p.y * sine, p.x * sine + p.y * cosine, p.z)
                }
            }
            // Incremental mode composes the new rotation with the existing basis; absolute mode
            // discards the old basis.
            return if (incremental) linear(p) else p
        }
        // A 90° Z rotation sends basisX to about (0, 1, 0).
        return copy(
            basisX = rotate(point(1.0, 0.0, 0.0)),
            basisY = rotate(point(0.0, 1.0, 0.0)),
            basisZ = rotate(point(0.0, 0.0, 1.0))
        )
    }

    /**
     * Absolute Z-only rotation, so any earlier basis is replaced.
     */
    fun fanucRotated(center: MotionPlaneGeometry.Point3, angleDegrees: Double): CoordinateTransform =
        rotated(mapOf("Z" to angleDegrees.toFloat()), false).copy(
            rotationCenter = center,
            fanucRotationActive = true
        )

    /**
     * Translation, auxiliary offset and mirror centers are kept.
     */
    fun cancelRotation(): CoordinateTransform = copy(
        basisX = point(1.0, 0.0, 0.0),
        basisY = point(0.0, 1.0, 0.0),
        basisZ = point(0.0, 0.0, 1.0),
        rotationCenter = point(0.0, 0.0, 0.0),
        fanucRotationActive = false
    )

    fun fanucMirrored(axes: Map<String, Float>, cancel: Boolean): CoordinateTransform {
        val centers = fanucMirrorCenters.toMutableMap()
        // Cancel removes the named axes and ignores their values; otherwise each named axis gets a
        // new center.
        axes.forEach { (axis, center) ->
            if (cancel) centers.remove(axis) else centers[axis] = center.toDouble()
        }
        return copy(fanucMirrorCenters = centers)
    }

    fun siemensMirrored(axes: Set<String>, incremental: Boolean): CoordinateTransform {
        // Absolute mode starts from a default frame that keeps only the auxiliary offset, dropping
        // translation, rotation and mirror centers.
        val reference = if (incremental) this else CoordinateTransform(
            linearAuxiliaryOffset = linearAuxiliaryOffset
        )
        fun flipped(axis: String, v: MotionPlaneGeometry.Point3) =
            if (axis in axes) point(-v.x, -v.y, -v.z) else v
        return reference.copy(
            basisX = flipped("X", reference.basisX),
            basisY = flipped("Y", reference.basisY),
            basisZ = flipped("Z", reference.basisZ)
        )
    }

    // True when the transformed axes of the plane have negative orientation, i.e. arc direction flips.
    fun reversesWinding(plane: MotionPlaneGeometry.Plane): Boolean {
        val origin = apply(point(0.0, 0.0, 0.0))
        fun vector(p: MotionPlaneGeometry.Point3): MotionPlaneGeometry.Point3 {
            val transformed = apply(p)
            return point(transformed.x - origin.x, transformed.y - origin.y, transformed.z - origin.z)
        }
        val x = vector(point(1.0, 0.0, 0.0))
        val y = vector(point(0.0, 1.0, 0.0))
        val z = vector(point(0.0, 0.0, 1.0))
        // 2×2 determinant of the transformed plane axes; with basisX negated by siemensMirrored,
        // XY gives -1.
        val cross = when (plane) {
            MotionPlaneGeometry.Plane.XY -> x.x * y.y - x.y * y.x
            MotionPlaneGeometry.Plane.XZ -> x.x * z.z - x.z * z.x
            MotionPlaneGeometry.Plane.YZ -> y.y * z.z - y.z * z.y
        }
        // The tolerance keeps near-zero values from rounding or a collapsed plane from counting as
        // reversed.
        return cross < -1e-10
    }

    private companion object {
        fun point(x: Double, y: Double, z: Double) = MotionPlaneGeometry.Point3(x, y, z)
        fun dot(a: MotionPlaneGeometry.Point3, b: MotionPlaneGeometry.Point3): Double =
            a.x * b.x + a.y * b.y + a.z * b.z
    }
}
