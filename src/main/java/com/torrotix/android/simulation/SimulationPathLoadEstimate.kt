/*
 * Holds estimator output: two load times in seconds plus block and point counts.
 */
package com.torrotix.android.simulation

internal data class SimulationPathLoadEstimate(
    val roughSeconds: Double,
    val preciseSeconds: Double,
    val estimatedExecutedBlockCount: Long,
    val estimatedPointCount: Long,
)
