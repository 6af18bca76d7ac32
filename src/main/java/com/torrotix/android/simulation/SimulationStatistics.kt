/*
 * Aggregates path distances, point count, estimated seconds, and bounding-box minimum and maximum
 * corners.
 */
package com.torrotix.android.simulation

data class SimulationStatistics(
    val totalDistance: Float,
    val rapidDistance: Float,
    val feedDistance: Float,
    val totalPoints: Int,
    val estimatedSeconds: Float,
    val minimum: PathPoint,
    val maximum: PathPoint
)
