/*
 * Bundles an analysis result with the identity and entry preflight it belongs to.
 */
package com.torrotix.android

import com.torrotix.android.simulation.AnalysisResult

internal data class CachedSimulationAnalysis(
    val identity: SimulationAnalysisIdentity,
    val result: AnalysisResult,
    val entryPreflight: SimulationEntryPreflight
)
