/*
 * Builds camera orientations and framing data for drawing a toolpath. presetBasis turns a
 * projection choice into right, up and forward axes, and fitReference uses that basis to find the
 * point to aim at and the width and height the path spans on screen. project and bounds are a
 * separate yaw-and-pitch mapping of path points onto a depth/height plane. In turning mode, path x
 * is halved before fitting.
 */
package com.torrotix.android.simulation

import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

object PathCameraProjection {
    const val DEFAULT_YAW_DEGREES = 45f
    const val DEFAULT_PITCH_DEGREES = 30f

    /**
     * Picks a view direction and a hint for the right axis for each projection, flipping the
     * direction's sign when reversed. The hint is not used as-is: right is rebuilt from the hint
     * crossed with forward, and up from forward crossed with right, so only forward keeps its
     * preset direction.
     */
    fun presetBasis(
        projection: PathProjection,
        reversed: Boolean,
        isTurningMode: Boolean
    ): CameraBasis {
        val direction: CameraVector
        val initialRight: CameraVector
        when (projection) {
            PathProjection.XY -> {
                direction = CameraVector(0f, if (reversed) -1f else 1f, 0f)
                initialRight = CameraVector(1f, 0f, 0f)
            }
            PathProjection.XZ -> {
                direction = CameraVector(if (reversed) -1f else 1f, 0f, 0f)
                initialRight = if (isTurningMode) {
                    CameraVector(0f, 0f, if (reversed) -1f else 1f)
                } else {
                    CameraVector(0f, 1f, 0f)
                }
            }
            PathProjection.YZ -> {
                direction = CameraVector(0f, 0f, if (reversed) -1f else 1f)
                initialRight = if (isTurningMode) {
                    if (reversed) CameraVector(1f, 0f, 0f) else CameraVector(-1f, 0f, 0f)
                } else {
                    CameraVector(0f, 1f, 0f)
                }
            }
            PathProjection.THREE_D -> {
                if (isTurningMode) {
                    direction = if (reversed) CameraVector(1f, -1f, 1f) else CameraVector(-1f, 1f, -1f)
                    initialRight = if (reversed) CameraVector(-1f, 0f, 0f) else CameraVector(1f, -1f, -2f)
                } else {
                    direction = if (reversed) CameraVector(0.612f, -0.592f, -0.524f) else CameraVector(-0.612f, 0.592f, 0.524f)
                    initialRight = CameraVector(0.450f, 0.806f, -0.385f)
                }
            }
        }
        val forward = direction.normalized()
        val right = initialRight.normalized().cross(forward).normalized()
        val up = forward.cross(right).normalized()
        return CameraBasis(right, up, forward)
    }

    /**
     * Empty input yields the origin with unit extents. Otherwise the target starts at the
     * bounding-box center, each point's offset is measured along basis.right and basis.up, and the
     * target is moved to the middle of those projected ranges, so the path is centered on screen
     * and not only in world space.
     */
    fun fitReference(
        points: List<PathPoint>,
        basis: CameraBasis,
        isTurningMode: Boolean
    ): CameraFitReference {
        if (points.isEmpty()) {
            return CameraFitReference(CameraVector(0f, 0f, 0f), 1f, 1f)
        }
        var minY = Float.POSITIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY
        var minX = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        points.forEach { point ->
            val x = if (isTurningMode) point.x / 2f else point.x
            if (point.y < minY) minY = point.y
            if (point.y > maxY) maxY = point.y
            if (point.z < minZ) minZ = point.z
            if (point.z > maxZ) maxZ = point.z
            if (x < minX) minX = x
            if (x > maxX) maxX = x
        }
        val centerY = (minY + maxY) / 2f
        val centerZ = (minZ + maxZ) / 2f
        val centerX = (minX + maxX) / 2f
        // Axes are remapped here: camera x takes path y, camera y takes path z, and camera z takes
        // the possibly halved path x. The relative offsets below use the same order.
        val pathCenter = CameraVector(centerY, centerZ, centerX)

        var minDx = Float.POSITIVE_INFINITY
        var maxDx = Float.NEGATIVE_INFINITY
        var minDy = Float.POSITIVE_INFINITY
        var maxDy = Float.NEGATIVE_INFINITY
        points.forEach { point ->
            val x = if (isTurningMode) point.x / 2f else point.x
            val relativeX = point.y - centerY
            val relativeY = point.z - centerZ
            val relativeZ = x - centerX
            // Offset of the point projected onto the camera's right and up axes
            val dx = basis.right.x * relativeX + basis.right.y * relativeY + basis.right.z * relativeZ
            val dy = relativeX * basis.up.x + relativeY * basis.up.y + relativeZ * basis.up.z
            if (dx < minDx) minDx = dx
            if (dx > maxDx) maxDx = dx
            if (dy < minDy) minDy = dy
            if (dy > maxDy) maxDy = dy
        }
        val target = pathCenter + basis.right * ((minDx + maxDx) / 2f) +
            basis.up * ((minDy + maxDy) / 2f)
        return CameraFitReference(
            target,
            (maxDx - minDx).coerceAtLeast(1f),
            (maxDy - minDy).coerceAtLeast(1f)
        )
    }

    /**
     * Rotates by yaw about z, then tilts by pitch. Depth is the rotated x, and height is the
     * rotated y scaled by sin(pitch) plus z scaled by cos(pitch); e.g. yaw 0 and pitch 0 give
     * depth x and height z.
     */
    fun project(point: PathPoint, yawDegrees: Float, pitchDegrees: Float): Pair<Float, Float> {
        val yaw = Math.toRadians(yawDegrees.toDouble())
        val pitch = Math.toRadians(pitchDegrees.toDouble())
        val cy = cos(yaw).toFloat()
        val sy = sin(yaw).toFloat()
        val cp = cos(pitch).toFloat()
        val sp = sin(pitch).toFloat()
        val depth = point.x * cy - point.y * sy
        val height = (point.x * sy + point.y * cy) * sp + point.z * cp
        return depth to height
    }

    /**
     * Returns [minDepth, minHeight, maxDepth, maxHeight] using the same formula as project, so the
     * two must change together; empty input gives 0, 0, 1, 1.
     */
    fun bounds(points: List<PathPoint>, yawDegrees: Float, pitchDegrees: Float): FloatArray {
        if (points.isEmpty()) return floatArrayOf(0f, 0f, 1f, 1f)
        val yaw = Math.toRadians(yawDegrees.toDouble())
        val pitch = Math.toRadians(pitchDegrees.toDouble())
        val cy = cos(yaw).toFloat()
        val sy = sin(yaw).toFloat()
        val cp = cos(pitch).toFloat()
        val sp = sin(pitch).toFloat()
        var minDepth = Float.POSITIVE_INFINITY
        var maxDepth = Float.NEGATIVE_INFINITY
        var minHeight = Float.POSITIVE_INFINITY
        var maxHeight = Float.NEGATIVE_INFINITY
        points.forEach { point ->
            val depth = point.x * cy - point.y * sy
            val height = (point.x * sy + point.y * cy) * sp + point.z * cp
            if (depth < minDepth) minDepth = depth
            if (depth > maxDepth) maxDepth = depth
            if (height < minHeight) minHeight = height
            if (height > maxHeight) maxHeight = height
        }
        return floatArrayOf(minDepth, minHeight, maxDepth, maxHeight)
    }
}
