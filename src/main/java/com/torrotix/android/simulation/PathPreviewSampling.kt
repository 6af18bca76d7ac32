/*
 * Picks which path points to draw, returning indices in ascending order so equal inputs always
 * give equal output. The steps are: mark mandatory points, thin the rest by world-space spacing,
 * and if still over budget keep an evenly spread share of the optional candidates. sample maps
 * those indices back onto points.
 */
package com.torrotix.android.simulation

import kotlin.math.sqrt

object PathPreviewSampling {
    fun sample(
        points: List<PathPoint>,
        maximumRenderedPointCount: Int,
        worldUnitsPerPixel: Float,
        targetScreenSpacingPixels: Float,
    ): List<PathPoint> {
        val selectedIndices = sampleIndices(
            points = points,
            maximumRenderedPointCount = maximumRenderedPointCount,
            worldUnitsPerPixel = worldUnitsPerPixel,
            targetScreenSpacingPixels = targetScreenSpacingPixels,
        )
        // Returns the input list itself when nothing was dropped.
        return when (selectedIndices.size) {
            points.size -> points
            else -> buildList(selectedIndices.size) { selectedIndices.forEach { add(points[it]) } }
        }
    }

    /**
     * Returns a deterministic visual-only index sample for dense machine motion.
     */
    fun sampleIndices(
        points: List<PathPoint>,
        maximumRenderedPointCount: Int,
        worldUnitsPerPixel: Float,
        targetScreenSpacingPixels: Float,
    ): IntArray {
        if (points.isEmpty()) return IntArray(0)
        // Mandatory points are the first, the last, every execution-step endpoint, and both points
        // on each side of a change of visual kind.
        val mandatory = BooleanArray(points.size)
        mandatory[0] = true
        mandatory[points.lastIndex] = true
        points.forEachIndexed { index, point ->
            if (point.isExecutionStepEndpoint) mandatory[index] = true
            if (index > 0 && point.visualKind() != points[index - 1].visualKind()) {
                mandatory[index - 1] = true
                mandatory[index] = true
            }
        }
        val mandatoryCount = mandatory.count { selected -> selected }
        // The budget never goes below the mandatory count, so mandatory points are never dropped,
        // and it never exceeds the point count.
        val effectiveMaximum = maximumRenderedPointCount
            .coerceAtLeast(mandatoryCount)
            .coerceAtMost(points.size)
        val candidate = mandatory.clone()
        val spacing = worldUnitsPerPixel * targetScreenSpacingPixels
        // With zero, negative or non-finite spacing, this filter is skipped and the candidates are
        // only the mandatory points.
        if (spacing.isFinite() && spacing > 0f) {
            var lastAccepted = 0
            for (index in 1..points.lastIndex) {
                if (mandatory[index]) {
                    candidate[index] = true
                    lastAccepted = index
                } else if (distance(points[lastAccepted], points[index]) >= spacing * 0.999f) {
                    candidate[index] = true
                    lastAccepted = index
                }
            }
        }
        val candidateCount = candidate.count { selected -> selected }
        if (candidateCount <= effectiveMaximum) return indicesWhereTrue(candidate)

        val optionalCount = candidateCount - mandatoryCount
        // The slots left for optional candidates after all mandatory points are counted.
        val remainingBudget = (effectiveMaximum - mandatoryCount).coerceIn(0, optionalCount)
        if (remainingBudget == 0) return indicesWhereTrue(mandatory)
        // Takes bin centres: 10 optional candidates with a budget of 4 select optional positions
        // 1, 3, 6 and 8. The positions are strictly increasing, since the budget never exceeds
        // optionalCount.
        val optionalBinIndices = IntArray(remainingBudget) { bin ->
            Math.floor((bin + 0.5) * optionalCount / remainingBudget).toInt()
                .coerceIn(0, optionalCount - 1)
        }
        val selected = mandatory.clone()
        var candidateOptionalIndex = 0
        var optionalBinIndex = 0
        // Walks the optional candidates in order and selects the ones whose running position
        // matches the next bin index.
        candidate.forEachIndexed { index, includedInCandidate ->
            if (!includedInCandidate || mandatory[index]) return@forEachIndexed
            if (
                optionalBinIndex < remainingBudget &&
                candidateOptionalIndex == optionalBinIndices[optionalBinIndex]
            ) {
                selected[index] = true
                optionalBinIndex++
            }
            candidateOptionalIndex++
        }
        return indicesWhereTrue(selected)
    }

    /**
     * Ranks rapid over helix over dwell. A change in rank between neighbouring points makes both
     * of them mandatory.
     */
    private fun PathPoint.visualKind(): Int = when {
        rapid -> 0
        isHelix -> 1
        dwellSeconds > 0f -> 2
        else -> 3
    }

    private fun distance(first: PathPoint, second: PathPoint): Float {
        val dx = second.x - first.x
        val dy = second.y - first.y
        val dz = second.z - first.z
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
        /**
         * The first pass counts the set flags and the second writes their indices in ascending
         * order.
         */
        private fun indicesWhereTrue(flags: BooleanArray): IntArray =
            IntArray(flags.count { it }).also { destination ->
                var cursor = 0
                flags.indices.forEach { index ->
                    if (flags[index]) destination[cursor++] = index
                }
            }
}
