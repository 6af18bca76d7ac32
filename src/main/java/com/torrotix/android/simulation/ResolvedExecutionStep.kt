/*
 * Records one step of execution with its kind, an optional point index, its position, spindle
 * speed and a snapshot of named variables, plus the line and program it came from.
 */
package com.torrotix.android.simulation

data class ResolvedExecutionStep(
    val lineNumber: Int,
    val displayLineNumber: Int? = null,
    val sourceProgramName: String? = null,
    val kind: ResolvedStepKind,
    val pointIndex: Int?,
    val x: Float,
    val y: Float,
    val z: Float,
    val spindleSpeed: Float = 0f,
    val variables: Map<String, Double> = emptyMap(),
) {
    /**
     * Falls back to lineNumber when no display number is set, so a null displayLineNumber with
     * lineNumber 12 gives 12.
     */
    val playbackLineNumber: Int
        get() = displayLineNumber ?: lineNumber
    /**
     * DWELL counts as motion here, while LINE_BOUNDARY, CONTROL_FLOW and STATE_CHANGE do not; the
     * set is rebuilt on every read.
     */
    val isMotion: Boolean
        get() = kind in setOf(
            ResolvedStepKind.RAPID,
            ResolvedStepKind.LINEAR,
            ResolvedStepKind.ARC,
            ResolvedStepKind.DWELL
        )
}
