/*
 * Bundles the outcome of one program analysis into an immutable value. Only the path points and
 * the diagnostics must be given. Every other result defaults to an empty list, set or map, or to
 * zero.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.common.CommonLineParser
import com.torrotix.android.parser.common.NcTextNormalizer

data class AnalysisResult(
    val points: List<PathPoint>,
    val diagnostics: List<Diagnostic>,
    val finalVariables: Map<String, Double> = emptyMap(),
    val executedBlockCount: Int = 0,
    val executionSteps: List<ResolvedExecutionStep> = emptyList(),
    val instructions: List<ResolvedInstruction> = emptyList(),
    val loweringTrace: List<LoweringTraceEntry> = emptyList(),
    val normalizedLines: List<NcTextNormalizer.NormalizedLine> = emptyList(),
    val commonLines: List<CommonLineParser.ParsedLine> = emptyList(),
    val suppressedExecutionLines: Set<Int> = emptySet(),
    val programmedMillingAuxiliaryAxes: Set<MillingProgramAxis> = emptySet()
)
