/*
 * Turns an ordered list of path points into a timeline measured by travelled distance. The init
 * block builds cumulative 3D distance once, and each progress value in [0, 1] is read as a share
 * of the total length. sample uses binary search on that table to interpolate a position between
 * neighbouring points. The lookup and stepping methods convert between points, source lines and
 * progress. Execution steps are turned ahead of time into single-block targets, each pinned to a
 * point index and its progress, and the single-block methods move through them by ordinal. The
 * class never reassigns its own fields after init.
 */
package com.torrotix.android.simulation

import com.torrotix.android.data.MachineType
import kotlin.math.abs

/**
 * Builds a playback timeline over a toolpath and samples it by distance progress.
 *
 * The cumulative path distance to each point is retained so that playback
 * interpolates between far-apart points as one continuous motion.
 */
class SimulationPlaybackTimeline(
    val points: List<PathPoint>,
    executionSteps: List<ResolvedExecutionStep> = emptyList()
) {
    /**
     * Entry i is the summed segment length from point 0 to point i, and entry 0 stays 0, so the
     * array never decreases and can be binary searched.
     */
    private val cumulativeDistance = DoubleArray(points.size)
    /**
     * Holds the feed of the first non-rapid point with a positive feed for each source line. Lines
     * that have only rapid or zero-feed points get no entry.
     */
    private val firstCuttingFeedBySourceLine = points
        .filter { !it.rapid && it.feedRate > 0f }
        .groupBy { it.sourceLine }
        .mapValues { it.value.first().feedRate }
    /**
     * Equals the last cumulative distance, so it is 0.0 for an empty path, a single point or
     * coincident points. Most methods treat a value of 0 or less as having no playable path.
     */
    private val pathLength: Double
    private val singleBlockTargets: List<SimulationSingleBlockTarget>

    init {
        for (i in 1 until points.size) {
            val previous = points[i - 1]
            val current = points[i]
            cumulativeDistance[i] = cumulativeDistance[i - 1] + distance(previous, current)
        }
        pathLength = cumulativeDistance.lastOrNull() ?: 0.0
        var lastPointIndex = 0
        // Ordinals count only non-boundary steps, because the filter runs before mapIndexed.
        // toList drives the sequence in order, which lets lastPointIndex carry forward from step
        // to step. For example, indexes 3, null, 7 resolve to 3, 3, 7, and leading steps without
        // an index use 0.
        singleBlockTargets = executionSteps.asSequence()
            .filter { it.kind != ResolvedStepKind.LINE_BOUNDARY }
            .mapIndexed { ordinal, step ->
                // Steps without a valid point index reuse the last known one.
                lastPointIndex = step.pointIndex
                    ?.takeIf { it in points.indices }
                    ?: lastPointIndex
                // lastIndex is -1 for an empty path, and coerceIn throws when min exceeds max, so
                // the upper bound is raised to 0 first.
                val pointIndex = lastPointIndex.coerceIn(0, points.lastIndex.coerceAtLeast(0))
                // An empty path has no template point, so a rapid point at the step's x and y is
                // used instead.
                val point = points.getOrNull(pointIndex) ?: PathPoint(step.x, step.y, rapid = true)
                // Fields that are not overridden here, such as rapid and the feed values, come
                // from the path point. Position and line data come from the step.
                val stepPoint = point.copy(
                    x = step.x,
                    y = step.y,
                    z = step.z,
                    sourceLine = step.playbackLineNumber,
                    spindleSpeed = step.spindleSpeed,
                    variables = step.variables,
                    instructionLineNumber = step.lineNumber,
                    displayLineNumber = step.displayLineNumber,
                    sourceProgramName = step.sourceProgramName
                )
                // For example, a cumulative distance of 25 on a path of length 100 gives progress
                // 0.25.
                SimulationSingleBlockTarget(
                    ordinal = ordinal,
                    progress = if (pathLength > 0.0 && pointIndex in cumulativeDistance.indices) {
                        (cumulativeDistance[pointIndex] / pathLength).coerceIn(0.0, 1.0).toFloat()
                    } else {
                        0f
                    },
                    sample = SimulationPlaybackSample(
                        point = stepPoint,
                        completedPointIndex = pointIndex,
                        sourceLine = step.playbackLineNumber,
                        sourceProgramName = step.sourceProgramName,
                        sourceProgramLine = step.lineNumber
                    )
                )
            }
            .toList()
    }

    val totalDistance: Float
        get() = pathLength.toFloat()

    /** Returns an interpolated motion sample at distance progress in [0, 1]. */
    fun sample(progress: Float): SimulationPlaybackSample {
        // At the end, the last single-block target's sample wins, so the final frame shows the
        // last step's position and line data rather than the last path point.
        if (progress >= 1f) singleBlockTargets.lastOrNull()?.let { return it.sample }
        if (points.isEmpty()) {
            return SimulationPlaybackSample(PathPoint(0f, 0f, rapid = true), 0, 0)
        }
        // With no length to divide, any progress maps to the last point.
        if (points.size == 1 || pathLength <= 0.0) {
            return sampleExactSample(points.lastIndex)
        }
        val target = progress.coerceIn(0f, 1f) * pathLength
        // A negative result encodes -(insertion point) - 1, and the insertion point is the first
        // entry greater than the target, which is the end of the containing segment. For example,
        // distances [0, 10, 30] and target 18 give -3, so the segment is 2 and the start is 1. The
        // lower bound of 1 keeps segment - 1 valid.
        val segment = cumulativeDistance.binarySearch(target).let { result ->
            if (result >= 0) {
                return sampleExactSample(result)
            } else {
                (-result - 1).coerceIn(1, points.lastIndex)
            }
        }
        val start = (segment - 1).coerceAtLeast(0)
        // Targets within epsilon of a point snap to that point, so its own line data is reported
        // instead of the end point's.
        if (abs(cumulativeDistance[start] - target) <= DISTANCE_EPSILON) {
            return sampleExactSample(start)
        }
        if (abs(cumulativeDistance[segment] - target) <= DISTANCE_EPSILON) {
            return sampleExactSample(segment)
        }
        val span = cumulativeDistance[segment] - cumulativeDistance[start]
        // A zero span occurs only between coincident points, and fraction 1 avoids dividing by it.
        // Continuing the example, a start of 10, an end of 30 and a target of 18 give 0.4.
        val fraction = if (span <= 0.0) 1.0 else (target - cumulativeDistance[start]) / span
        val startPoint = points[start]
        val endPoint = points[segment]
        // Only x, y and z are interpolated. Every other field comes from the end point, so a
        // position partway along a move reports the block that drives that move.
        val interpolatedPoint = PathPoint(
            x = (startPoint.x + (endPoint.x.toDouble() - startPoint.x) * fraction).toFloat(),
            y = (startPoint.y + (endPoint.y.toDouble() - startPoint.y) * fraction).toFloat(),
            rapid = endPoint.rapid,
            z = (startPoint.z.toDouble() + (endPoint.z.toDouble() - startPoint.z) * fraction).toFloat(),
            sourceLine = endPoint.sourceLine,
            feedRate = endPoint.feedRate,
            spindleSpeed = endPoint.spindleSpeed,
            variables = endPoint.variables,
            feedPerRevolution = endPoint.feedPerRevolution,
            executionIndex = endPoint.executionIndex,
            instructionLineNumber = endPoint.instructionLineNumber,
            displayLineNumber = endPoint.displayLineNumber,
            modalFeedRate = endPoint.modalFeedRate,
            sourceProgramName = endPoint.sourceProgramName
        )
        // The completed index is the start point, the last point actually reached.
        return SimulationPlaybackSample(
            point = interpolatedPoint,
            completedPointIndex = start,
            sourceLine = interpolatedPoint.sourceLine,
            sourceProgramName = interpolatedPoint.sourceProgramName,
            sourceProgramLine = interpolatedPoint.instructionLineNumber
        )
    }

    private fun sampleExactSample(index: Int): SimulationPlaybackSample {
        val point = points[index]
        return SimulationPlaybackSample(
            point = point,
            completedPointIndex = index,
            sourceLine = point.sourceLine,
            sourceProgramName = point.sourceProgramName,
            sourceProgramLine = point.instructionLineNumber
        )
    }

    /**
     * Turning ignores the y range. For example, a maximum range of 600 gives 3 × (1 + 0.5 × 0.5) =
     * 3.75, a range of 100 gives 0.5, and a range of 10 is clamped to 0.25. A non-finite range
     * gives 1.
     */
    fun visualScale(machineType: MachineType): Float {
        if (points.isEmpty()) return 1f
        val xRange = points.maxOf { it.x } - points.minOf { it.x }
        val yRange = points.maxOf { it.y } - points.minOf { it.y }
        val zRange = points.maxOf { it.z } - points.minOf { it.z }
        val maxRange = if (machineType == MachineType.TURNING) {
            maxOf(xRange, zRange)
        } else {
            maxOf(xRange, yRange, zRange)
        }
        if (!maxRange.isFinite()) return 1f
        if (maxRange > RECOMMENDED_MAXIMUM_SPAN) return 16f
        val sizeBasedScale = maxRange / REFERENCE_SPAN
        val zoomOutFactor = ((maxRange - REFERENCE_SPAN) / 800f).coerceIn(0f, 1f)
        val compensatedScale = if (sizeBasedScale > 1f) {
            sizeBasedScale * (1f + zoomOutFactor * 0.5f)
        } else {
            sizeBasedScale
        }
        return compensatedScale.coerceIn(0.25f, 16f)
    }

    /**
     * Uses the same ranges as visualScale, unscaled.
     */
    fun maximumSpan(machineType: MachineType): Float {
        if (points.isEmpty()) return 0f
        val xRange = points.maxOf { it.x } - points.minOf { it.x }
        val yRange = points.maxOf { it.y } - points.minOf { it.y }
        val zRange = points.maxOf { it.z } - points.minOf { it.z }
        return if (machineType == MachineType.TURNING) {
            maxOf(xRange, zRange)
        } else {
            maxOf(xRange, yRange, zRange)
        }
    }

    /**
     * Returns the progress of the next or previous execution-step endpoint,
     * comparing by path distance rather than by exact point equality.
     */
    fun adjacentBlockProgress(progress: Float, direction: Int): Float {
        if (points.size <= 1 || pathLength <= 0.0) return 0f
        val target = progress.coerceIn(0f, 1f) * pathLength
        // The candidates are points with a positive source line that are flagged as step
        // endpoints, in path order.
        val stepIndexes = points.indices.filter {
            points[it].sourceLine > 0 && points[it].isExecutionStepEndpoint
        }
        // Epsilon stops the step from landing on the endpoint it already sits at. With no
        // candidate, moving forward yields progress 1 and moving backward yields 0.
        val targetPointIndex = if (direction >= 0) {
            stepIndexes.firstOrNull { cumulativeDistance[it] > target + DISTANCE_EPSILON }
                ?: points.lastIndex
        } else {
            stepIndexes.lastOrNull { cumulativeDistance[it] < target - DISTANCE_EPSILON }
                ?: 0
        }
        return (cumulativeDistance[targetPointIndex] / pathLength).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Returns the duration in seconds for moving between two progress values in
     * single-block mode. The duration grows with the travelled distance within
     * fixed bounds and is divided by the playback speed.
     */
    fun singleBlockDurationSeconds(startProgress: Float, endProgress: Float, speed: Float): Double {
        // For example, progress 0.1 on a path of length 200 is 20 units, whose baseline of 1.0
        // clamps to 0.35. At speed 2 that is 0.175 s. The 0.01 floor avoids dividing by zero or by
        // a negative speed.
        val distance = abs(endProgress.toDouble() - startProgress) * pathLength
        if (distance <= 1e-6) return 0.0
        val baseline = (distance * 0.05).coerceIn(0.08, 0.35)
        return baseline / speed.coerceAtLeast(0.01f)
    }

    /** Returns the single-block target at [ordinal], or null if it is out of range. */
    fun singleBlockTarget(ordinal: Int): SimulationSingleBlockTarget? =
        singleBlockTargets.getOrNull(ordinal)

    /**
     * In single-block mode, playback is complete only when the ordinal is valid and is the last
     * one. Otherwise, completion requires progress to reach 1.
     */
    fun hasCompletedPlayback(progress: Float, singleBlockOrdinal: Int?): Boolean =
        if (singleBlockOrdinal != null) {
            singleBlockTargets.getOrNull(singleBlockOrdinal) != null &&
                singleBlockOrdinal == singleBlockTargets.lastIndex
        } else {
            progress >= 1f
        }

    /**
     * Selects the previous or next single-block target. If playback has already
     * reached the end, moving forward wraps to the first target.
     */
    fun adjacentSingleBlockTarget(
        currentOrdinal: Int?,
        progress: Float,
        direction: Int
    ): SimulationSingleBlockTarget? {
        if (singleBlockTargets.isEmpty()) return null
        if (direction >= 0 && hasCompletedPlayback(progress, currentOrdinal)) {
            return singleBlockTargets.first()
        }
        // Stepping past either end stays on the first or last target. Out-of-range ordinals are
        // clamped the same way.
        if (currentOrdinal != null) {
            return singleBlockTargets[
                (currentOrdinal + if (direction >= 0) 1 else -1)
                    .coerceIn(0, singleBlockTargets.lastIndex)
            ]
        }
        // Without an ordinal, targets are found by progress. Moving backward takes the last target
        // clearly before the current progress, or else the first. Moving forward from 0 returns
        // the first target so that a target at 0 is not skipped.
        val target = progress.coerceIn(0f, 1f)
        return if (direction < 0) {
            singleBlockTargets.lastOrNull { it.progress < target - DISTANCE_EPSILON }
                ?: singleBlockTargets.first()
        } else {
            if (target <= DISTANCE_EPSILON) singleBlockTargets.first()
            else singleBlockTargets.firstOrNull { it.progress > target + DISTANCE_EPSILON }
                ?: singleBlockTargets.last()
        }
    }

    /**
     * Returns null when the path has no length or no point carries the line.
     */
    fun progressForSourceLine(line: Int): Float? {
        if (pathLength <= 0.0) return null
        val pointIndex = points.indexOfFirst { it.sourceLine == line }
        if (pointIndex < 0) return null
        return (cumulativeDistance[pointIndex] / pathLength).coerceIn(0.0, 1.0).toFloat()
    }

    fun pointForSourceLine(line: Int): PathPoint? =
        points.firstOrNull { it.sourceLine == line }

    /**
     * With no program name, the match uses sourceLine among points that also have no program name.
     * Otherwise, it uses instructionLineNumber within that program.
     */
    fun progressForSourceLocation(
        sourceProgramName: String?,
        line: Int
    ): Float? {
        if (pathLength <= 0.0) return null
        val pointIndex = points.indexOfFirst {
            it.sourceProgramName == sourceProgramName &&
                (if (sourceProgramName == null) it.sourceLine == line else it.instructionLineNumber == line)
        }
        if (pointIndex < 0) return null
        return (cumulativeDistance[pointIndex] / pathLength).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Applies the same matching rule as progressForSourceLocation, but still returns a point when
     * the path length is zero.
     */
    fun pointForSourceLocation(sourceProgramName: String?, line: Int): PathPoint? =
        points.firstOrNull {
            it.sourceProgramName == sourceProgramName &&
                (if (sourceProgramName == null) it.sourceLine == line else it.instructionLineNumber == line)
        }

    /**
     * The lookup key is the sample's sourceLine, not the point's. The fallback is a positive modal
     * feed, and null otherwise.
     */
    fun displayedFeedRate(sample: SimulationPlaybackSample?): Float? {
        val point = sample?.point ?: return null
        return firstCuttingFeedBySourceLine[sample.sourceLine]
            ?: point.modalFeedRate.takeIf { it > 0f }
    }

    /**
     * Returns the first point inside the (start, end] progress interval where a
     * marked source line begins, skipping [excludedLine].
     */
    fun firstMarkedStopBetween(
        startProgress: Float,
        endProgress: Float,
        markedLines: Set<Int>,
        excludedLine: Int? = null
    ): SimulationStop? {
        if (markedLines.isEmpty() || pathLength <= 0.0 || endProgress <= startProgress) {
            return null
        }
        val start = startProgress.coerceIn(0f, 1f) * pathLength
        val end = endProgress.coerceIn(0f, 1f) * pathLength
        // Starting at 1 means point 0 is never reported as a stop.
        for (i in 1 until points.size) {
            val line = points[i].sourceLine
            if (line <= 0 || line !in markedLines || line == excludedLine) continue
            // Only the first point of a run sharing a line counts, so the stop marks where the
            // line begins.
            if (points[i - 1].sourceLine == line) continue
            // The start is exclusive so the current position is not reported again, and the end is
            // inclusive.
            if (cumulativeDistance[i] > start && cumulativeDistance[i] <= end) {
                return SimulationStop(
                    line,
                    (cumulativeDistance[i] / pathLength).coerceIn(0.0, 1.0).toFloat()
                )
            }
        }
        return null
    }

    /**
     * Computed in double to limit float rounding as lengths accumulate along long paths.
     */
    private fun distance(a: PathPoint, b: PathPoint): Double {
        val dx = b.x.toDouble() - a.x
        val dy = b.y.toDouble() - a.y
        val dz = b.z.toDouble() - a.z
        return kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
    }

    private companion object {
        /**
         * Used as an absolute distance tolerance in sample and adjacentBlockProgress, and as a
         * progress-fraction tolerance in adjacentSingleBlockTarget.
         */
        const val DISTANCE_EPSILON = 0.0001f
        const val RECOMMENDED_MAXIMUM_SPAN = 5_000f
        const val REFERENCE_SPAN = 200f
    }
}
