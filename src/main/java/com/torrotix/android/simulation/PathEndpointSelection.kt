/*
 * Finds the selectable path point nearest a tap. Only the first point and execution-step endpoints
 * qualify, and rapid points qualify only when showRapidPath is set. Squared distances are
 * compared, so a 20 px limit becomes 400.
 */
package com.torrotix.android.simulation

import androidx.compose.ui.geometry.Offset

object PathEndpointSelection {
    fun nearestIndex(
        points: List<PathPoint>,
        tap: Offset,
        maximumScreenDistance: Float,
        showRapidPath: Boolean,
        screenPosition: (PathPoint) -> Offset
    ): Int? {
        val maximumSquaredDistance = maximumScreenDistance * maximumScreenDistance
        return points.indices
            .asSequence()
            .filter { index ->
                val point = points[index]
                (index == 0 || point.isExecutionStepEndpoint) && (showRapidPath || !point.rapid)
            }
            .map { index ->
                val delta = screenPosition(points[index]) - tap
                // Ties keep the lower index, because minByOrNull returns the first minimum; null
                // means no candidate was within range.
                index to delta.x * delta.x + delta.y * delta.y
            }
            .filter { (_, distance) -> distance <= maximumSquaredDistance }
            .minByOrNull { (_, distance) -> distance }
            ?.first
    }
}
