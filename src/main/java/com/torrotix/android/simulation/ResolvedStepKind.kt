/*
 * Names the kinds shared by ResolvedExecutionStep and ResolvedBasicMotion; in a step, RAPID,
 * LINEAR, ARC and DWELL make isMotion true.
 */
package com.torrotix.android.simulation

enum class ResolvedStepKind {
    LINE_BOUNDARY,
    CONTROL_FLOW,
    RAPID,
    LINEAR,
    ARC,
    DWELL,
    STATE_CHANGE,
}
