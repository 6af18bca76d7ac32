/*
 * Holds a program line paired with a progress value for the simulation.
 */
package com.torrotix.android.simulation

data class SimulationStop(
    val line: Int,
    val progress: Float,
)
