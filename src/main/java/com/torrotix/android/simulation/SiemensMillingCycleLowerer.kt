/*
 * Turns Siemens milling drilling cycles (CYCLE81 to CYCLE86), modal MCALL cycles and HOLES1/HOLES2
 * patterns into straight-line backplot motions. lowerNamed strips a block number and then tries,
 * in order: a bare MCALL, an MCALL with a cycle, a direct cycle call and a pattern call. It
 * returns handled=false when none of these match. The activeCycle field is the shared state: an
 * MCALL must come before any HOLES call, and lowerActiveAt replays the stored cycle at a new
 * position.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.execution.ExpressionEvaluator
import com.torrotix.android.simulation.MotionPlaneGeometry.Point3
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lowers the Siemens milling CYCLE81-HOLES2 subset into backplot motions.
 */
internal class SiemensMillingCycleLowerer {
    /**
     * Set by MCALL with a cycle and cleared by a bare MCALL; it persists across calls until then.
     */
    private var activeCycle: ActiveCycle? = null

    val hasActiveCycle: Boolean get() = activeCycle != null

    fun lowerNamed(source: String, start: Point3, variables: Map<String, Double>, inputUnitScale: Double, lineNumber: Int): Result {
        // Removes a leading block number so the anchored regexes match, e.g. "N20 MCALL
        // CYCLE81(10,0,2,-5)" becomes "MCALL CYCLE81(10,0,2,-5)".
        val clean = source.trim().replace(Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE), "")
        // A bare MCALL cancels the modal cycle; it produces no motion but still counts as handled.
        if (clean.equals("MCALL", true)) { activeCycle = null; return Result(emptyList(), true) }

        parseCall(clean, "MCALL")?.let { (name, args) ->
            if (name !in supportedCycles) return Result(emptyList(), false)
            // Arguments are evaluated once, here, with the variables current at MCALL time, and
            // the resulting numbers are stored.
            activeCycle = ActiveCycle(name, parseArguments(args, variables, inputUnitScale, lineNumber, name))
            return Result(emptyList(), true)
        }
        parseCycleCall(clean)?.let { (name, args) ->
            if (name !in supportedCycles) return Result(emptyList(), false)
            val params = parseArguments(args, variables, inputUnitScale, lineNumber, name)
            return Result(drillCycle(name, params, start, lineNumber), true)
        }
        parsePatternCall(clean)?.let { (name, args) ->
            val active = activeCycle ?: throw IllegalArgumentException("$name requires an active MCALL drilling cycle.")
            val params = parseArguments(args, variables, inputUnitScale, lineNumber, name)
            var current = start
            val motions = mutableListOf<Motion>()
            holePositions(name, params, current).forEach { point ->
                val entry = Point3(point.x, point.y, current.z)
                if (!approximatelyEquals(entry, current)) motions.add(Motion(entry, rapid = true))
                val holeMotions = drillCycle(active.name, active.parameters, entry, lineNumber)
                motions.addAll(holeMotions)
                // The next hole starts from where this hole's last motion ended, which is the
                // return plane.
                current = holeMotions.lastOrNull()?.target ?: entry
            }
            return Result(motions, true)
        }
        return Result(emptyList(), false)
    }

    fun lowerActiveAt(position: Point3, start: Point3, lineNumber: Int): List<Motion> {
        val active = activeCycle ?: return emptyList()
        // Takes XY from the new position and Z from the start point, matching the per-hole
        // approach used for patterns.
        val entry = Point3(position.x, position.y, start.z)
        val motions = mutableListOf<Motion>()
        if (!approximatelyEquals(entry, start)) motions.add(Motion(entry, rapid = true))
        motions.addAll(drillCycle(active.name, active.parameters, entry, lineNumber))
        return motions
    }

    private fun drillCycle(name: String, parameters: Map<Int, Double>, start: Point3, lineNumber: Int): List<Motion> {
        // Index 0 is the return plane, 1 the reference plane, 2 the safety distance, 3 the
        // absolute depth and 4 the relative depth.
        val returnZ = parameters[0] ?: start.z
        val holeZ = parameters[1] ?: start.z
        val safetyDistance = parameters[2] ?: 1.0
        // Absolute depth wins; otherwise depth is reference minus the magnitude of index 4, e.g.
        // reference 0 and 5 give -5.
        val depth = parameters[3] ?: parameters[4]?.let { holeZ - abs(it) }
            ?: throw IllegalArgumentException("$name on line $lineNumber requires DP or DPR depth.")
        // Pecks in steps of index 5 (default 10), with a rapid back to clearance after each step.
        // With reference 0, depth -12 and step 5 it feeds to -5, -10 and then -12. If depth is not
        // below the reference, the loop is skipped.
        if (name == "CYCLE83") {
            val firstDepth = abs(parameters[5] ?: 10.0).takeIf { it > 1.0e-9 }
                ?: throw IllegalArgumentException("CYCLE83 on line $lineNumber requires a positive first drilling depth.")
            val clearance = holeZ + safetyDistance
            val motions = mutableListOf<Motion>()
            motions.add(Motion(Point3(start.x, start.y, clearance), rapid = true))
            var current = holeZ
            while (current > depth) {
                current -= minOf(firstDepth, current - depth)
                motions.add(Motion(Point3(start.x, start.y, current), rapid = false))
                motions.add(Motion(Point3(start.x, start.y, clearance), rapid = true))
            }
            motions.add(Motion(Point3(start.x, start.y, returnZ), rapid = true))
            return motions
        }

        // All other cycles: rapid to reference plus safety, feed to the reference, feed to depth,
        // then rapid to the return plane.
        return mutableListOf<Motion>().apply {
            add(Motion(Point3(start.x, start.y, holeZ + safetyDistance), rapid = true))
            add(Motion(Point3(start.x, start.y, holeZ), rapid = false))
            add(Motion(Point3(start.x, start.y, depth), rapid = false))
            // The CYCLE82 dwell in index 5 is emitted as a zero-length feed carrying the dwell
            // time.
            if (name == "CYCLE82" && (parameters[5] ?: 0.0) > 0.0) {
                add(Motion(Point3(start.x, start.y, depth), rapid = false, dwellSeconds = parameters.getValue(5).toFloat()))
            }
            add(Motion(Point3(start.x, start.y, returnZ), rapid = true))
        }
    }

    private fun holePositions(name: String, parameters: Map<Int, Double>, current: Point3): List<Point3> =
        when (name) {
            "HOLES1" -> {
                val startX = parameters[0] ?: current.x
                val startY = parameters[1] ?: current.y
                // HOLES1 lays a row along the angle, starting at distance and spaced by step. For
                // example, origin (0,0), angle 0, distance 10, step 5 and count 3 give x = 10, 15,
                // 20.
                val angle = (parameters[2] ?: 0.0) * PI / 180.0
                val distance = parameters[3] ?: 0.0
                val step = parameters[4] ?: 0.0
                // The count is truncated to an integer and raised to at least one.
                val count = (parameters[5] ?: 1.0).toInt().coerceAtLeast(1)
                (0 until count).map { index ->
                    val along = distance + index * step
                    Point3(startX + along * cos(angle), startY + along * sin(angle), current.z)
                }
            }
            else -> {
                val centerX = parameters[0] ?: current.x
                val centerY = parameters[1] ?: current.y
                val radius = parameters[2] ?: 0.0
                val start = (parameters[3] ?: 0.0) * PI / 180.0
                val count = (parameters[5] ?: 1.0).toInt().coerceAtLeast(1)
                // A zero or absent angle step divides the circle evenly; count 4 from 0° gives 0°,
                // 90°, 180° and 270°.
                val step = (parameters[4]?.takeIf { abs(it) > 1.0e-9 } ?: if (count > 1) 360.0 / count else 0.0) * PI / 180.0
                (0 until count).map { index ->
                    val angle = start + index * step
                    Point3(centerX + radius * cos(angle), centerY + radius * sin(angle), current.z)
                }
            }
        }

    private fun parseArguments(raw: String, variables: Map<String, Double>, inputUnitScale: Double, lineNumber: Int, command: String): Map<Int, Double> =
        ExpressionEvaluator(variables, CncSystem.SIEMENS_MILLING).let { evaluator ->
            raw.split(',').mapIndexedNotNull { index, token ->
                val expression = token.trim()
                if (expression.isEmpty()) null else expression.let {
                    var value = evaluator.evaluate(it, lineNumber)
                    if (isDimensionalParameter(command, index)) value *= inputUnitScale
                    index to value
                }
            }.toMap()
        }

    // Length parameters get scaled by the input unit; angles, counts and dwell times do not.
    private fun isDimensionalParameter(command: String, index: Int): Boolean =
        when (command) {
            "CYCLE82" -> index in 0..4
            "CYCLE83" -> index in 0..5
            in supportedCycles -> index in 0..4
            "HOLES1" -> index in setOf(0, 1, 3, 4)
            "HOLES2" -> index in setOf(0, 1, 2)
            else -> false
        }

    /**
     * Only the MCALL form uses this; the cycle name is uppercased so comparisons against
     * supportedCycles work.
     */
    private fun parseCall(source: String, prefix: String): Pair<String, String>? =
        Regex("^$prefix\\s+(CYCLE8[1-6])\\s*\\((.*)\\)\\s*$", RegexOption.IGNORE_CASE).matchEntire(source)?.let { match ->
            match.groupValues[1].uppercase(Locale.ROOT) to match.groupValues[2]
        }

    private fun parseCycleCall(source: String): Pair<String, String>? =
        Regex("^(CYCLE8[1-6])\\s*\\((.*)\\)\\s*$", RegexOption.IGNORE_CASE).matchEntire(source)?.let { match ->
            match.groupValues[1].uppercase(Locale.ROOT) to match.groupValues[2]
        }

    private fun parsePatternCall(source: String): Pair<String, String>? =
        Regex("^(HOLES[12])\\s*\\((.*)\\)\\s*$", RegexOption.IGNORE_CASE).matchEntire(source)?.let { match ->
            match.groupValues[1].uppercase(Locale.ROOT) to match.groupValues[2]
        }

    /**
     * Each axis uses a 1e-6 tolerance so floating-point noise does not create spurious zero-length
     * rapids.
     */
    private fun approximatelyEquals(first: Point3, other: Point3) =
        abs(first.x - other.x) <= 1.0e-6 && abs(first.y - other.y) <= 1.0e-6 && abs(first.z - other.z) <= 1.0e-6

    private data class ActiveCycle(val name: String, val parameters: Map<Int, Double>)

    /**
     * Rapid moves are positioning moves and non-rapid ones are feeds; dwellSeconds is nonzero only
     * on the CYCLE82 dwell.
     */
    data class Motion(val target: Point3, val rapid: Boolean, val dwellSeconds: Float = 0f)
    /**
     * handled is false when the line matched none of the recognized forms or named an unsupported
     * cycle.
     */
    data class Result(val motions: List<Motion>, val handled: Boolean)

    private companion object {
        val supportedCycles = setOf("CYCLE81", "CYCLE82", "CYCLE83", "CYCLE84", "CYCLE85", "CYCLE86")
    }
}
