package com.torrotix.android

import com.torrotix.android.simulation.AnalysisResult

/**
 * Pairs an analysis result and its entry preflight with the identity they came from.
 */
private data class CachedSimulationAnalysis(
    val identity: SimulationAnalysisIdentity,
    val result: AnalysisResult,
    val entryPreflight: SimulationEntryPreflight
)
