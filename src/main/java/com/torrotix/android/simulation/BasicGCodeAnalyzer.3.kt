package com.torrotix.android.simulation

import com.torrotix.android.parser.common.CommonProgramEnd
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.execution.ControlFlowExecutor
import kotlin.math.floor

object BasicGCodeAnalyzer {
    /**
     * Returns null when the budget is negative or the required points cannot fit. Endpoints,
     * program coordinates and step-referenced points are never dropped.
     */
    private fun adaptGeneratedPathToBudget(
        points: List<PathPoint>,
        executionSteps: List<ResolvedExecutionStep>,
        maximumGeneratedPathPointCount: Int
    ): AdaptedPath? {
        if (maximumGeneratedPathPointCount < 0) {
            return null
        }

        if (points.size <= maximumGeneratedPathPointCount) {
            return AdaptedPath(points, executionSteps)
        }

        if (maximumGeneratedPathPointCount == 0 || points.isEmpty()) {
            return null
        }

        val requiredIndexes = linkedSetOf(0, points.lastIndex)
        points.indices.forEach { pointIndex ->
            if (points[pointIndex].isProgramCoordinatePoint) {
                requiredIndexes.add(pointIndex)
            }
        }
        executionSteps.forEach { step ->
            step.pointIndex
                ?.takeIf { pointIndex -> pointIndex in points.indices }
                ?.let(requiredIndexes::add)
        }

        // Arc points lying between two required points, only where the run ends on an arc point.
        val bestFitIndexes = requiredIndexes.sorted().zipWithNext().mapNotNull { (startIndex, endIndex) ->
            if (startIndex + 1 >= endIndex || points[endIndex].motionKind != PathMotionKind.ARC) {
                return@mapNotNull null
            }
            val candidateIndexes = (startIndex + 1 until endIndex)
                .filter { pointIndex -> points[pointIndex].motionKind == PathMotionKind.ARC }
                .takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            candidateIndexes
        }
        val retainedIndexes = requiredIndexes.toMutableSet()
        bestFitIndexes.forEach { candidates ->
            val sampleCount = minOf(3, candidates.size)
            retainedIndexes.addAll(evenlyDistributedIndices(candidates, sampleCount))
        }

        // Required points plus up to three samples per arc run exceed the budget, so the path is
        // rejected rather than losing required points.
        if (retainedIndexes.size > maximumGeneratedPathPointCount) {
            return null
        }

        // Spare budget goes to the unsampled arc points of all runs, spread evenly across them.
        val remainingBudget = maximumGeneratedPathPointCount - retainedIndexes.size
        if (remainingBudget > 0) {
            val remainingArcIndexes = bestFitIndexes
                .flatten()
                .filterNot(retainedIndexes::contains)
            retainedIndexes.addAll(
                evenlyDistributedIndices(
                    remainingArcIndexes,
                    minOf(remainingBudget, remainingArcIndexes.size)
                )
            )
        }

        val orderedIndexes = retainedIndexes.sorted()
        val oldToNewIndex = orderedIndexes.withIndex().associate { (newIndex, oldIndex) ->
            oldIndex to newIndex
        }
        return AdaptedPath(
            orderedIndexes.map(points::get),
            executionSteps.map { step ->
                step.copy(
                    pointIndex = step.pointIndex?.let(oldToNewIndex::get)
                )
            }
        )
    }

    private fun evenlyDistributedIndices(indexes: List<Int>, count: Int): List<Int> {
        if (count <= 0 || indexes.isEmpty()) {
            return emptyList()
        }

        if (count >= indexes.size) {
            return indexes
        }

        // Picks the element at the centre of each of `count` equal slices.
        return (0 until count).map { position ->
            val sourcePosition = floor(((position + 0.5) * indexes.size) / count).toInt()
                .coerceIn(0, indexes.lastIndex)
            indexes[sourcePosition]
        }
    }

    private fun List<NcTextNormalizer.NormalizedLine>.prefixThroughProgramEnd(): List<NcTextNormalizer.NormalizedLine> {
        val endIndex = indexOfFirst { line -> CommonProgramEnd.isPresent(line.text) }
        // The end line is kept. Without one, every line is returned.
        return if (endIndex >= 0) take(endIndex + 1) else this
    }

    private fun groupResolvedExecution(
        executedLines: List<ControlFlowExecutor.ExecutedLine>,
        lineBoundaries: List<ControlFlowExecutor.LineBoundary>
    ): ResolvedExecutionGrouping {
        val executedLinesByExecutionIndex = executedLines.groupBy { line -> line.executionIndex }
        // If several boundaries share an execution index, the last one wins.
        val boundariesByExecutionIndex = lineBoundaries.associateBy { boundary ->
            boundary.executionIndex
        }
        return ResolvedExecutionGrouping(
            executedLinesByExecutionIndex,
            boundariesByExecutionIndex,
            (executedLinesByExecutionIndex.keys +
                boundariesByExecutionIndex.keys).sorted()
        )
    }

}
