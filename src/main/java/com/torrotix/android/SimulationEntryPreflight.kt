/*
 * Groups subprogram sources, a path load estimate and a terminal source line as one value.
 */
package com.torrotix.android

import com.torrotix.android.simulation.SimulationPathLoadEstimate

internal data class SimulationEntryPreflight(
    val subprogramSources: Map<String, String>,
    val pathLoadEstimate: SimulationPathLoadEstimate,
    val terminalSourceLine: Int
)
