/*
 * Holds a block ordinal, its playback progress and the matching sample.
 */
package com.torrotix.android.simulation

data class SimulationSingleBlockTarget(
    val ordinal: Int,
    val progress: Float,
    val sample: SimulationPlaybackSample
)
