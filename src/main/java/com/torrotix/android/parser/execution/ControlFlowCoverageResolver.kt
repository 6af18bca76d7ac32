/*
 * Works out which source lines a control-flow run touched and which lines matter for validation.
 * resolve normalizes the source for the Fanuc or Siemens dialect, cuts it after the first
 * program-end line, runs ControlFlowExecutor on the raw source and passes both to from. from adds
 * the contour blocks named by P and Q in executed G70-G73 cycles, found in the main lines and in
 * each validation scope, to the validation-relevant set.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.CommonProgramEnd
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.contract.CncSystem

object ControlFlowCoverageResolver {
    fun resolve(source: String, system: CncSystem): ControlFlowCoverage {
        // Any system that is not Siemens, so both Fanuc variants, is normalized with the Fanuc
        // rules.
        val controller = if (system.isSiemens) Controller.SIEMENS else Controller.FANUC
        val lines = NcTextNormalizer().normalize(source, controller)
        // The first program-end line is kept by take(endIndex + 1) and everything after it is
        // dropped from activeMain; with no end line all lines stay.
        val endIndex = lines.indexOfFirst { CommonProgramEnd.isPresent(it.text) }
        val normalizedLines = if (endIndex >= 0) lines.take(endIndex + 1) else lines
        // The executor gets the original source, so the trimming above affects only activeMain and
        // the main-program contour lookup.
        val execution = ControlFlowExecutor(system).execute(source)
        return from(normalizedLines, execution)
    }

    fun from(
        normalizedLines: List<NcTextNormalizer.NormalizedLine>,
        execution: ControlFlowExecutor.Result
    ): ControlFlowCoverage {
        val activeMain = normalizedLines.map { it.lineNumber }.toSet()
        val executedLines = execution.lineBoundaries.map { it.lineNumber }.toSet()
        val fanucContourLines = referencedFanucContourLines(normalizedLines, executedLines)
        val subprogramContourLines = execution.validationScopes.flatMap { scope ->
            referencedFanucContourLines(scope.lines, scope.executedLines)
        }.toSet()
        val contourLines = fanucContourLines + subprogramContourLines
        // Contour lines are removed from executed even if they ran, then added back, so
        // validationRelevant is executed lines plus contour lines. Example: executed {1,2,5} with
        // contour {5,6} gives executed {1,2} and validationRelevant {1,2,5,6}.
        val telemetryLines = executedLines - contourLines
        val validationRelevant = telemetryLines + contourLines
        return ControlFlowCoverage(
            executed = telemetryLines,
            validationRelevant = validationRelevant,
            activeMain = activeMain,
            validationScopes = execution.validationScopes
        )
    }

    /**
     * Gives the same union for a single scope without splitting contour lines out of the executed
     * ones.
     */
    fun validationRelevantLines(scope: ControlFlowExecutor.ValidationScope): Set<Int> {
        return scope.executedLines + referencedFanucContourLines(scope.lines, scope.executedLines)
    }

    /**
     * Line numbers of the contour blocks referenced by P/Q of executed G70-G73 cycles.
     */
    private fun referencedFanucContourLines(
        lines: List<NcTextNormalizer.NormalizedLine>,
        executedLines: Set<Int>
    ): Set<Int> {
        // Returns empty without building the label map when no line contains G70 to G73.
        if (lines.none { fanucContourCyclePattern.containsMatchIn(it.text) }) return emptySet()
        // putIfAbsent keeps the first index for a repeated label; labels are compared as digit
        // strings, so N010 and N10 do not match.
        val lineIndexByLabel = buildMap<String, Int> {
            lines.forEachIndexed { index, line ->
                fanucSequenceLabelPattern.find(line.text)?.groupValues?.get(1)?.let { putIfAbsent(it, index) }
            }
        }
        return buildSet {
            lines.forEach { line ->
                if (line.lineNumber !in executedLines) return@forEach
                val text = line.text.uppercase()
                if (!fanucContourCyclePattern.containsMatchIn(text)) return@forEach
                // A cycle line without P or Q, or naming a label absent from these lines, adds
                // nothing.
                val startLabel = fanucContourStartPattern.find(text)?.groupValues?.get(1) ?: return@forEach
                val endLabel = fanucContourEndPattern.find(text)?.groupValues?.get(1) ?: return@forEach
                val startIndex = lineIndexByLabel[startLabel] ?: return@forEach
                val endIndex = lineIndexByLabel[endLabel] ?: return@forEach
                // The range runs by list position and includes both ends; if the Q block comes
                // before the P block nothing is added. Example: P at index 4 and Q at index 7 add
                // the line numbers of indices 4 through 7.
                if (startIndex <= endIndex) {
                    lines.subList(startIndex, endIndex + 1).forEach { add(it.lineNumber) }
                }
            }
        }
    }
}
