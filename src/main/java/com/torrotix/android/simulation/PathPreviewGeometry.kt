/*
 * Turns sampled path points into camera-space positions, then sorts the moves between consecutive
 * positions into rapid, linear and helix segment lists, with repeated moves removed, and marks
 * dwell points. prepare builds an instance once. project is then called with camera parameters and
 * writes screen coordinates in place into projected and into each Segments.lines. It returns false
 * and leaves those buffers untouched when every input equals the previous call's, so callers can
 * use the result to tell whether the buffers changed.
 */
package com.torrotix.android.simulation

import kotlin.math.min

class PathPreviewGeometry private constructor(
    val sampledPointIndices: IntArray,
    private val positions: Array<CameraVector>,
    val rapid: Segments,
    val linear: Segments,
    val helix: Segments,
    val dwellOrdinals: IntArray,
) {
    /**
     * Interleaved screen x,y pairs, one pair per sampled position, so the index for ordinal n is
     * 2n.
     */
    val projected: FloatArray = FloatArray(positions.size * 2)
    /**
     * Inputs of the last projection. The null and NaN starting values never equal real inputs, so
     * the first call always projects.
     */
    private var lastBasis: CameraBasis? = null
    private var lastFit: CameraFitReference? = null
    private var lastWidth: Float = Float.NaN
    private var lastHeight: Float = Float.NaN
    private var lastZoom: Float = Float.NaN
    private var lastPanX: Float = Float.NaN
    private var lastPanY: Float = Float.NaN

    /**
     * ordinals stores two sampled ordinals per segment (start, end) and endIndices stores one
     * source index per segment, so count is the segment count and lines holds four floats per
     * segment.
     */
    class Segments(val ordinals: IntArray, val endIndices: IntArray) {
        val lines: FloatArray = FloatArray(ordinals.size * 2)
        val count: Int get() = endIndices.size
    }

    /**
     * Inputs are compared with == against the cached ones. Any change at all reprojects every
     * position and every segment.
     */
    fun project(
        basis: CameraBasis,
        fit: CameraFitReference,
        width: Float,
        height: Float,
        zoom: Float,
        panX: Float,
        panY: Float,
    ): Boolean {
        if (
            lastBasis == basis &&
            lastFit == fit &&
            lastWidth == width &&
            lastHeight == height &&
            lastZoom == zoom &&
            lastPanX == panX &&
            lastPanY == panY
        ) {
            return false
        }

        // Fits the fitted extent into the view with a margin: width 1000, height 500 and a fit of
        // 200 by 100 give min(5, 5) * 0.82 = 4.1 at zoom 1. The 1.0 floor prevents division by
        // zero for a flat fit.
        val scale = min(
            width / fit.projectedWidth.coerceAtLeast(1.0f),
            height / fit.projectedHeight.coerceAtLeast(1.0f),
        ) * 0.82f * zoom
        val centerX = width / 2f + panX
        val centerY = height / 2f + panY
        for (index in positions.indices) {
            val position = positions[index]
            val x = position.x - fit.target.x
            val y = position.y - fit.target.y
            val z = position.z - fit.target.z
            val targetIndex = index * 2
            // Screen x is the dot product of the offset from the target with basis.right. Screen y
            // subtracts the dot product with basis.up because screen y grows downward.
            projected[targetIndex] = centerX + (x * basis.right.x + y * basis.right.y + z * basis.right.z) * scale
            projected[targetIndex + 1] = centerY - (x * basis.up.x + y * basis.up.y + z * basis.up.z) * scale
        }

        // Must run after the position loop, since segment lines are copied out of projected.
        projectSegments(rapid)
        projectSegments(linear)
        projectSegments(helix)
        lastBasis = basis
        lastFit = fit
        lastWidth = width
        lastHeight = height
        lastZoom = zoom
        lastPanX = panX
        lastPanY = panY
        return true
    }

    /**
     * Copies each ordinal's projected pair, so ordinals [3, 4] copy projected[6..9] into
     * lines[0..3].
     */
    private fun projectSegments(segments: Segments) {
        repeat(segments.ordinals.size) { segment ->
            val pointIndex = segments.ordinals[segment] * 2
            val lineIndex = segment * 2
            segments.lines[lineIndex] = projected[pointIndex]
            segments.lines[lineIndex + 1] = projected[pointIndex + 1]
        }
    }

    /**
     * The endpoints are stored in sorted order, so a move from A to B and a move from B to A share
     * one key.
     */
    private data class SegmentKey(val start: CameraVector, val end: CameraVector)

    companion object {
        /**
         * checkCancellation runs every 1024 points in both passes and can abort a long preparation
         * by throwing.
         */
        fun prepare(
            points: List<PathPoint>,
            sampledPointIndices: IntArray,
            isTurningMode: Boolean,
            checkCancellation: () -> Unit = {},
        ): PathPreviewGeometry {
            val positions = Array(sampledPointIndices.size) { sampledOrdinal ->
                if (sampledOrdinal % 1_024 == 0) checkCancellation()
                val point = points[sampledPointIndices[sampledOrdinal]]
                // Camera axes take the point's y, z and x. In turning mode the x value is halved.
                CameraVector(point.y, point.z, if (isTurningMode) point.x / 2f else point.x)
            }
            val segmentOrdinals = Array(3) { mutableListOf<Int>() }
            val segmentEndpoints = Array(3) { mutableListOf<Int>() }
            val segmentKeys = Array(3) { hashSetOf<SegmentKey>() }
            val dwellOrdinals = mutableListOf<Int>()
            val dwellPositions = hashSetOf<CameraVector>()

            sampledPointIndices.forEachIndexed { sampledOrdinal, sourceIndex ->
                if (sampledOrdinal % 1_024 == 0) checkCancellation()
                val point = points[sourceIndex]
                val position = positions[sampledOrdinal]
                // Only the first dwell point at each distinct position gets a marker.
                if (point.dwellSeconds > 0f && dwellPositions.add(position)) {
                    dwellOrdinals += sampledOrdinal
                }
                // The first point has no predecessor, and zero-length moves produce no segment.
                val previous = positions.getOrNull(sampledOrdinal - 1) ?: return@forEachIndexed
                if (previous == position) return@forEachIndexed
                // The type comes from the end point's flags, and rapid takes precedence over
                // helix.
                val type = when {
                    point.rapid -> 0
                    point.isHelix -> 2
                    else -> 1
                }
                // Orders the two endpoints by x, then y, then z, so both directions of a move give
                // one key.
                val ordered = if (
                    compareValuesBy(previous, position, { it.x }, { it.y }, { it.z }) <= 0
                ) {
                    SegmentKey(previous, position)
                } else {
                    SegmentKey(position, previous)
                }
                // A move is kept only the first time it appears within its type. The same move can
                // still appear under a different type.
                if (segmentKeys[type].add(ordered)) {
                    segmentOrdinals[type] += sampledOrdinal - 1
                    segmentOrdinals[type] += sampledOrdinal
                    // Records the source index of the move's end point, one entry per kept
                    // segment.
                    segmentEndpoints[type] += sourceIndex
                }
            }

            fun segments(type: Int): Segments {
                return Segments(
                    ordinals = segmentOrdinals[type].toIntArray(),
                    endIndices = segmentEndpoints[type].toIntArray(),
                )
            }
            return PathPreviewGeometry(
                sampledPointIndices = sampledPointIndices,
                positions = positions,
                rapid = segments(0),
                linear = segments(1),
                helix = segments(2),
                dwellOrdinals = dwellOrdinals.toIntArray(),
            )
        }
    }
}
