/*
 * Reports analysis progress as a stage and a completed count, where total is null when unknown.
 */
package com.torrotix.android.simulation

data class SimulationAnalysisProgress(
    val stage: Stage,
    val completed: Int = 0,
    val total: Int? = null,
) {
    enum class Stage {
        PREPARING,
        EXECUTING,
        GEOMETRY,
        FINALIZING,
    }
}
