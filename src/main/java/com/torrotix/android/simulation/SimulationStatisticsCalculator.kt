/*
 * Summarizes a toolpath as its bounding box, its cutting and rapid travel distances, and an
 * estimated run time in seconds. A single pass over the points finds the box. A second pass walks
 * consecutive point pairs, so each segment is described by the flags, feed and dwell of its end
 * point.
 */
package com.torrotix.android.simulation

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object SimulationStatisticsCalculator {
    private const val DEFAULT_RAPID_FEED_MM_PER_MINUTE = 5000f

    fun calculate(
        points: List<PathPoint>,
        rapidFeedRate: Float = DEFAULT_RAPID_FEED_MM_PER_MINUTE
    ): SimulationStatistics {
        // With no points the box collapses to this fallback point and every total stays zero.
        val origin = points.firstOrNull() ?: PathPoint(0f, 0f, true)
        var minX = origin.x
        var minY = origin.y
        var minZ = origin.z
        var maxX = origin.x
        var maxY = origin.y
        var maxZ = origin.z
        points.forEach { point ->
            minX = min(minX, point.x)
            minY = min(minY, point.y)
            minZ = min(minZ, point.z)
            maxX = max(maxX, point.x)
            maxY = max(maxY, point.y)
            maxZ = max(maxZ, point.z)
        }
        // Distances accumulate in Double to limit rounding over many segments, then narrow to
        // Float at the end.
        var cut = 0.0
        var rapid = 0.0
        var estimated = 0f
        for (index in 1 until points.size) {
            val previous = points[index - 1]
            val current = points[index]
            val distance = sqrt(
                (current.x - previous.x) * (current.x - previous.x) +
                    (current.y - previous.y) * (current.y - previous.y) +
                    (current.z - previous.z) * (current.z - previous.z)
            )
            // A non-finite segment adds nothing, not even its end point's dwell.
            if (!distance.isFinite()) continue
            val feed = if (current.rapid) {
                rapid += distance
                rapidFeedRate
            } else {
                cut += distance
                // Per-revolution feed becomes per-minute feed, e.g. 0.2 at spindle speed 1000
                // gives 200, so a 100-long segment takes 0.5 minutes, or 30 seconds.
                if (current.feedPerRevolution) {
                    current.feedRate * current.spindleSpeed
                } else {
                    current.feedRate
                }
            }
            // Feed is per minute; the estimate is in seconds.
            if (feed.isFinite() && feed > 0f) estimated += ((distance / feed) * 60f).toFloat()
            // Dwell belongs to each segment's end point, so the first point's dwell is never
            // counted.
            if (current.dwellSeconds.isFinite() && current.dwellSeconds > 0f) estimated += current.dwellSeconds
        }
        // Bounds copy the first point, so fields other than x, y and z come from it.
        return SimulationStatistics(
            (cut + rapid).toFloat(), rapid.toFloat(), cut.toFloat(),
            points.size, estimated,
            origin.copy(x = minX, y = minY, z = minZ),
            origin.copy(x = maxX, y = maxY, z = maxZ)
        )
    }
}
