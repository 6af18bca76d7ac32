/*
 * Pairs a path point with its source position; sourceProgramLine defaults to sourceLine.
 */
package com.torrotix.android.simulation

data class SimulationPlaybackSample(
    val point: PathPoint,
    val completedPointIndex: Int,
    val sourceLine: Int,
    val sourceProgramName: String? = null,
    val sourceProgramLine: Int = sourceLine,
)
