package com.torrotix.android

import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramSubprogramSources
import com.torrotix.android.simulation.SimulationPathLoadEstimator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All three values are computed on the Default dispatcher, away from the caller's thread.
 */
internal suspend fun loadSimulationEntryPreflight(
    selected: CncProgram,
    libraryPrograms: List<CncProgram>,
): SimulationEntryPreflight = withContext(Dispatchers.Default) {
    // Example: "%\nG0\n\n%" gives terminalSourceLine 2. Empty or all-blank content gives 1.
    SimulationEntryPreflight(
        subprogramSources = ProgramSubprogramSources.forProgram(selected, libraryPrograms),
        pathLoadEstimate = SimulationPathLoadEstimator.estimate(selected.content),
        // One-based number of the last line that is neither blank nor a lone "%"
        terminalSourceLine = selected.content.lineSequence()
            .mapIndexedNotNull { index, line -> index.takeIf { line.trim().isNotEmpty() && line.trim() != "%" } }
            .lastOrNull()
            ?.plus(1)
            ?: 1,
    )
}
