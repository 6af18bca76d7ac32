package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.execution.ExpressionEvaluator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object BasicGCodeAnalyzer {

    private val addressTokenPatterns: Map<String, Regex>

    private fun arcGeometryInput(
        text: String,
        variables: Map<String, Double>,
        system: CncSystem,
        lineNumber: Int,
        inputUnitScale: Double
    ): ArcGeometryInput {
        val addressWords = CommonWordParser()
            .parseWords(text)
            .filter { it.kind is CommonWordParser.Kind.Address }
        // The radius comes from a CR word first; otherwise from an R word that does not start an RP word.
        val radiusWord = addressWords.firstOrNull { (it.kind as CommonWordParser.Kind.Address).letter.equals("CR", ignoreCase = true) }
            ?: addressWords.firstOrNull { word ->
                val kind = word.kind as CommonWordParser.Kind.Address
                // regionMatches keeps an RP word from being read as a radius.
                kind.letter.equals("R", ignoreCase = true) &&
                    !text.regionMatches(word.start, "RP", 0, 2, ignoreCase = true)
            }
        // Null when the word has no value, evaluation throws or the result is not finite. The unit
        // scale is applied after evaluation.
        val radius = radiusWord?.let { word ->
            val raw = (word.kind as CommonWordParser.Kind.Address).value ?: return@let null
            runCatching {
                ExpressionEvaluator(variables, system, true)
                    .evaluate(raw, lineNumber)
                    .toFloat() * inputUnitScale.toFloat()
            }.getOrNull()?.takeIf { it.isFinite() }
        }
        val hasCenterOffset = addressWords.any { (it.kind as CommonWordParser.Kind.Address).letter in setOf("I", "J", "K") }
        // radiusWord != null is passed on separately, so a radius word that is present but could
        // not be evaluated can be told apart from a missing one.
        return ArcGeometryInput(hasCenterOffset, radiusWord != null, radius)
    }

    private fun dwellDurationSecondsRaw(
        text: String,
        variables: Map<String, Double>,
        address: String
    ): Float? {
        val token = address.uppercase()
        // Falls back to a pattern built from the address itself when no prepared pattern exists
        // for it.
        val regex = addressTokenPatterns[token] ?: Regex("\\b$address\\s*=?\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)", RegexOption.IGNORE_CASE)
        val match = regex.find(text) ?: return null
        val value = match.groupValues[1]
        // A literal number is used directly; anything else, such as #5 or a name, is looked up in
        // variables by its upper-case text, and null results when no entry exists.
        return value.toFloatOrNull() ?: variables[value.uppercase()]?.toFloat()
    }

    private fun dwellDurationSeconds(
        text: String,
        controller: Controller,
        variables: Map<String, Double>
    ): Float? = when (controller) {
        // P is divided by 1000, so P1500 gives 1.5 s; X is used as given only when no P word is
        // found.
        Controller.FANUC -> dwellDurationSecondsRaw(text, variables, "P")
            ?.let { it / 1_000f }
            ?: dwellDurationSecondsRaw(text, variables, "X")
        // Tried in the order F, then X, then P, each value used unchanged; the first address that
        // resolves wins.
        Controller.SIEMENS -> dwellDurationSecondsRaw(text, variables, "F")
            ?: dwellDurationSecondsRaw(text, variables, "X")
            ?: dwellDurationSecondsRaw(text, variables, "P")
    }

    private fun interpolateArc(
        start: MotionPlaneGeometry.Point3,
        end: MotionPlaneGeometry.Point3,
        center: MotionPlaneGeometry.Point3,
        clockwise: Boolean,
        plane: MotionPlaneGeometry.Plane,
        rapid: Boolean,
        xProgramScale: Double,
        sourceLine: Int,
        feedRate: Float,
        spindleSpeed: Float,
        variables: Map<String, Double>,
        customArcStepLengthMm: Double?,
        coordinateTransform: CoordinateTransform,
        feedPerRevolution: Boolean,
        additionalTurns: Int = 0,
        constantSurfaceSpeed: Boolean = false,
        spindleSpeedLimit: Float? = null,
        machineType: MachineType = MachineType.MILLING,
        modalFeedRate: Float = feedRate
    ): List<PathPoint>? {
        val metrics = MotionPlaneGeometry.arcMetrics(
            start = start,
            end = end,
            center = center,
            clockwise = clockwise,
            plane = plane,
            additionalTurns = additionalTurns,
            xProgramScale = xProgramScale
        ) ?: return null
        val endRadius = hypot(metrics.end.u - metrics.center.u, metrics.end.v - metrics.center.v)
        // Rejects the arc when the end lies more than 0.001 off the start radius, rather than
        // bending the path to fit.
        if (abs(metrics.radius - endRadius) > 0.001) return null
        val startAngle = atan2(metrics.start.v - metrics.center.v, metrics.start.u - metrics.center.u)
        val angleDegrees = abs(metrics.sweep) * 180.0 / PI
        // With a custom step of 0.5, a 90° arc of radius 10 (length about 15.7) asks for 32
        // segments but gets the floor of 180 (two per degree). The step is clamped to 0.05..50 and
        // the count capped at 50,000.
        val segments = customArcStepLengthMm?.let { step ->
            val minSegments = max(ceil(angleDegrees.times(2.0)).toInt(), 20)
            val maxSegments = 50_000
            val requested = ceil(metrics.arcLength / step.coerceIn(0.05, 50.0)).toInt()
                .coerceIn(2, maxSegments)
            max(minSegments, requested).coerceAtMost(maxSegments)
        } ?: min(
            max(max(ceil(metrics.arcLength / 2.0).toInt(), 2), max(ceil(angleDegrees.times(3.0)).toInt(), 20)),
            2_000
        )
        val polarCenter = coordinateTransform.apply(center)
        // A transform that mirrors the plane flips the winding, so the reported direction matches
        // the transformed points.
        val polarClockwise = clockwise xor coordinateTransform.reversesWinding(plane)
        val isHelical = abs(metrics.offEnd - metrics.offStart) > 1e-6
        return (1..segments).map { index ->
            if (index == segments) {
                // The final point uses the exact programmed end instead of the trigonometric one,
                // so rounding never shifts the end point, and only this point is an execution step
                // endpoint.
                val transformedEnd = coordinateTransform.apply(end)
                toPathPoint(
                    transformedEnd,
                    rapid,
                    sourceLine,
                    feedRate,
                    effectiveSpindleSpeed(constantSurfaceSpeed, machineType, spindleSpeed, spindleSpeedLimit, transformedEnd),
                    variables,
                    feedPerRevolution = feedPerRevolution,
                    motionKind = PathMotionKind.ARC,
                    arcCenter = polarCenter,
                    arcClockwise = polarClockwise,
                    arcPlane = plane,
                    isHelix = isHelical,
                    isExecutionStepEndpoint = true,
                    modalFeedRate = modalFeedRate
                )
            } else {
                val t = index.toDouble() / segments
                val angle = startAngle + metrics.sweep * t
                val transformedPoint = coordinateTransform.apply(MotionPlaneGeometry.pointFromPlane(
                    metrics.center.u + cos(angle) * metrics.radius,
                    metrics.center.v + sin(angle) * metrics.radius,
                    metrics.offStart + (metrics.offEnd - metrics.offStart) * t,
                    plane,
                    xProgramScale
                ))
                toPathPoint(
                    transformedPoint,
                    rapid,
                    sourceLine,
                    feedRate,
                    effectiveSpindleSpeed(constantSurfaceSpeed, machineType, spindleSpeed, spindleSpeedLimit, transformedPoint),
                    variables,
                    feedPerRevolution = feedPerRevolution,
                    motionKind = PathMotionKind.ARC,
                    arcCenter = polarCenter,
                    arcClockwise = polarClockwise,
                    arcPlane = plane,
                    isHelix = isHelical,
                    isExecutionStepEndpoint = false,
                    modalFeedRate = modalFeedRate
                )
            }
        }
    }

    /**
     * With constant surface speed on a turning machine the spindle speed
     * follows the radius (|X|) of each interpolated point, capped by the
     * speed limit when one is set.
     */
    private fun effectiveSpindleSpeed(
        constantSurfaceSpeed: Boolean,
        machineType: MachineType,
        baseRpm: Float,
        limitRpm: Float?,
        point: MotionPlaneGeometry.Point3
    ): Float {
        if (!constantSurfaceSpeed || machineType != MachineType.TURNING) return baseRpm
        val radius = abs(point.x)
        // At |X| near zero the formula would divide by zero, so the limit is used, or the base
        // speed if none is set.
        return if (radius <= 1e-6) {
            limitRpm ?: baseRpm
        } else {
            // For example a base of 200 at |X| = 50 gives 200·1000/(50π) ≈ 1273.
            val speed = (baseRpm * 1000.0 / (radius * PI)).toFloat()
            if (limitRpm != null) min(speed, limitRpm) else speed
        }
    }

    private fun toPathPoint(
        point: MotionPlaneGeometry.Point3,
        rapid: Boolean,
        sourceLine: Int,
        feedRate: Float,
        spindleSpeed: Float,
        variables: Map<String, Double>,
        dwellSeconds: Float = 0f,
        feedPerRevolution: Boolean = false,
        motionKind: PathMotionKind = PathMotionKind.LINEAR,
        arcCenter: MotionPlaneGeometry.Point3? = null,
        arcClockwise: Boolean = false,
        arcPlane: MotionPlaneGeometry.Plane? = null,
        isHelix: Boolean = false,
        isExecutionStepEndpoint: Boolean = true,
        isProgramCoordinatePoint: Boolean = isExecutionStepEndpoint,
        modalFeedRate: Float = feedRate
    ): PathPoint = PathPoint(
        point.x.toFloat(),
        point.y.toFloat(),
        rapid,
        point.z.toFloat(),
        sourceLine,
        if (rapid || dwellSeconds > 0f) 0f else feedRate,
        spindleSpeed,
        variables,
        dwellSeconds,
        feedPerRevolution,
        motionKind = motionKind,
        arcCenterX = arcCenter?.x?.toFloat(),
        arcCenterY = arcCenter?.y?.toFloat(),
        arcCenterZ = arcCenter?.z?.toFloat(),
        arcClockwise = arcClockwise,
        arcPlane = arcPlane,
        isHelix = isHelix,
        isExecutionStepEndpoint = isExecutionStepEndpoint,
        isProgramCoordinatePoint = isProgramCoordinatePoint,
        modalFeedRate = modalFeedRate
    )

    private fun appendPoint(
        points: MutableList<PathPoint>,
        next: PathPoint,
        maximumGeneratedPathPointCount: Int,
        preserveZeroDistance: Boolean = false
    ) {
        val previous = points.lastOrNull()
        val duplicateXyz = previous != null &&
            abs(previous.x - next.x) <= 0.00001f &&
            abs(previous.y - next.y) <= 0.00001f &&
            abs(previous.z - next.z) <= 0.00001f
        // Points within 0.00001 of the previous one on every axis are dropped, unless this is the
        // first point, a dwell, or zero distance is to be kept.
        if (preserveZeroDistance || next.dwellSeconds > 0f || previous == null ||
            abs(previous.x - next.x) > 0.00001f ||
            abs(previous.y - next.y) > 0.00001f ||
            abs(previous.z - next.z) > 0.00001f
        ) {
            // A kept duplicate is flagged as not a program coordinate point.
            points += if (preserveZeroDistance && duplicateXyz) next.copy(isProgramCoordinatePoint = false) else next
        }
    }

    fun project(point: PathPoint, projection: PathProjection): Pair<Float, Float> = when (projection) {
        // Oblique view: 0.7071068 is 1/√2 and 0.3535534 is half of it.
        PathProjection.THREE_D -> (point.x - point.y) * 0.7071068f to
            (point.z + (point.x + point.y) * 0.3535534f)
        PathProjection.XY -> point.x to point.y
        PathProjection.XZ -> point.x to point.z
        PathProjection.YZ -> point.y to point.z
    }

    fun bounds(
        points: List<PathPoint>,
        projection: PathProjection = PathProjection.XY
    ): FloatArray {
        // An empty path yields the unit box.
        if (points.isEmpty()) return floatArrayOf(0f, 0f, 1f, 1f)
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (point in points) {
            val (x, y) = project(point, projection)
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
        }
        // Result is [minX, minY, maxX, maxY]; the maxima never drop below 1, while the minima are
        // left unclamped.
        return floatArrayOf(minX, minY, max(1f, maxX), max(1f, maxY))
    }

    private data class AdaptedPath(
        val points: List<PathPoint>,
        val executionSteps: List<ResolvedExecutionStep>
    )
}
