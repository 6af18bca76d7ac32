package com.torrotix.android.simulation

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object BasicGCodeAnalyzer {

    private const val EPSILON = 1e-8

    /**
     * CHAMFER_LEG takes a leg length along each curve, CHAMFER_FACE takes the chord width, and
     * ROUND takes a fillet radius.
     */
    private enum class CornerKind {
        CHAMFER_LEG,
        CHAMFER_FACE,
        ROUND
    }

    private data class Candidate(
        val center: CornerVector,
        val first: CornerVector,
        val second: CornerVector,
        val score: Double
    )

    private fun cornerCurveLength(curve: CornerCurve): Double = when (curve) {
        is CornerCurve.Line -> (curve.end - curve.start).length
        is CornerCurve.Arc -> (curve.start - curve.center).length *
            abs(directedSweep(curve.start, curve.end, curve.center, curve.clockwise))
    }

    private fun cornerCurvePoint(curve: CornerCurve, distance: Double): CornerVector? {
        val length = cornerCurveLength(curve)
        // Distances a hair outside [0, length] are accepted and then clamped. Anything further
        // outside gives null.
        if (distance < -1e-8 || distance > length + 1e-8) return null
        return when (curve) {
            is CornerCurve.Line ->
                (curve.end - curve.start).normalized?.let {
                    curve.start + it * distance.coerceIn(0.0, length)
                }
            is CornerCurve.Arc -> {
                val radius = (curve.start - curve.center).length
                if (radius <= 1e-9) return null
                val sweep = directedSweep(curve.start, curve.end, curve.center, curve.clockwise)
                val startAngle = atan2(
                    curve.start.v - curve.center.v,
                    curve.start.u - curve.center.u
                )
                // The angle advances by distance / radius radians, in the sign of the sweep.
                val angle = startAngle + (if (sweep < 0.0) -1.0 else 1.0) * distance.coerceIn(0.0, length) / radius
                curve.center +
                    CornerVector(cos(angle), sin(angle)) * radius
            }
        }
    }

    private fun cornerCurveDistance(curve: CornerCurve, point: CornerVector): Double? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                val relative = point - curve.start
                // The point must lie within 1e-5 of the line, measured perpendicular to it.
                if (abs(relative.cross(direction)) > 1e-5) return null
                val distance = relative.dot(direction)
                if (distance !in -1e-6..cornerCurveLength(curve) + 1e-6) {
                    null
                } else {
                    distance.coerceIn(0.0, cornerCurveLength(curve))
                }
            }
            is CornerCurve.Arc -> {
                val radius = (curve.start - curve.center).length
                // The point must lie within 1e-4 of the arc's circle.
                if (abs((point - curve.center).length - radius) > 1e-4) return null
                val sweep = abs(directedSweep(curve.start, curve.end, curve.center, curve.clockwise))
                val partial = abs(directedSweep(curve.start, point, curve.center, curve.clockwise))
                if (partial <= sweep + 1e-6) partial * radius else null
            }
        }
    }

    private fun cornerCurveTangent(curve: CornerCurve, point: CornerVector): CornerVector? {
        return when (curve) {
            is CornerCurve.Line -> (curve.end - curve.start).normalized
            is CornerCurve.Arc -> (point - curve.center).normalized?.let { radial ->
                if (curve.clockwise) CornerVector(radial.v, -radial.u)
                else CornerVector(-radial.v, radial.u)
            }
        }
    }

    private fun offsetCurve(
        curve: CornerCurve,
        distance: Double,
        side: Double
    ): OffsetCurve? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                val offsetPoint = curve.start + direction.leftNormal * (side * distance)
                OffsetCurve.Line(offsetPoint, direction)
            }
            is CornerCurve.Arc -> {
                val direction = if (curve.clockwise) -1.0 else 1.0
                // For a counterclockwise arc the left side faces the center. So side 1 shrinks the
                // radius: radius 10, distance 2 gives 8, and side -1 gives 12. Clockwise arcs flip
                // this.
                val radius = (curve.start - curve.center).length - side * direction * distance
                // An offset that would collapse the circle gives no offset curve, so that side
                // yields no fillet center.
                if (radius > EPSILON) OffsetCurve.Circle(curve.center, radius) else null
            }
        }
    }

    private fun tangentPoint(curve: CornerCurve, offsetPoint: CornerVector): CornerVector? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                // Foot of the perpendicular from the offset point onto the line.
                curve.start + direction * (offsetPoint - curve.start).dot(direction)
            }
            is CornerCurve.Arc -> (offsetPoint - curve.center).normalized?.let {
                // Radial projection of the offset point onto the arc's circle.
                curve.center + it * (curve.start - curve.center).length
            }
        }
    }

    private fun offsetIntersections(first: OffsetCurve, second: OffsetCurve): List<CornerVector> {
        return when {
            first is OffsetCurve.Line && second is OffsetCurve.Line -> {
                val denominator = first.direction.cross(second.direction)
                if (abs(denominator) <= 1e-9) {
                    emptyList()
                } else {
                    // Solves first.point + t * first.direction lying on the second line: t =
                    // cross(p2 - p1, d2) / cross(d1, d2).
                    val distance = (second.point - first.point).cross(second.direction) / denominator
                    listOf(first.point + first.direction * distance)
                }
            }
            first is OffsetCurve.Line && second is OffsetCurve.Circle ->
                lineCircleIntersections(first.point, first.direction, second.center, second.radius)
            first is OffsetCurve.Circle && second is OffsetCurve.Line ->
                lineCircleIntersections(second.point, second.direction, first.center, first.radius)
            first is OffsetCurve.Circle && second is OffsetCurve.Circle -> {
                val delta = second.center - first.center
                val distance = delta.length
                // Concentric circles, circles too far apart, or one circle inside the other have
                // no intersection.
                if (distance <= 1e-9 ||
                    distance > first.radius + second.radius + 1e-8 ||
                    distance < abs(first.radius - second.radius) - 1e-8
                ) {
                    emptyList()
                } else {
                    val direction = delta.normalized ?: return emptyList()
                    // along is the distance from the first center to the common chord. For
                    // example, radii 5 and 5 with centers 8 apart give along 4 and height 3.
                    val along = (
                        first.radius * first.radius -
                            second.radius * second.radius +
                            distance * distance
                        ) / (2.0 * distance)
                    val height = sqrt(max(0.0, first.radius * first.radius - along * along))
                    val center = first.center + direction * along
                    if (height <= 1e-9) listOf(center)
                    else listOf(center + direction.leftNormal * height, center - direction.leftNormal * height)
                }
            }
            else -> emptyList()
        }
    }

    private fun lineCircleIntersections(
        lineStart: CornerVector,
        direction: CornerVector,
        center: CornerVector,
        radius: Double
    ): List<CornerVector> {
        val relative = lineStart - center
        // a is 1 because offset line directions are normalized.
        val a = 1.0
        val b = 2.0 * relative.dot(direction)
        val c = relative.dot(relative) - radius * radius
        val discriminant = b * b - 4.0 * a * c
        if (discriminant < -1e-9) return emptyList()
        // A near-zero discriminant means the line is tangent, so only one point is returned.
        if (abs(discriminant) <= 1e-9) {
            val distance = -b / (2.0 * a)
            return listOf(lineStart + direction * distance)
        }
        val root = sqrt(max(0.0, discriminant))
        return listOf(
            lineStart + direction * ((-b + root) / (2.0 * a)),
            lineStart + direction * ((-b - root) / (2.0 * a))
        )
    }

    private fun resolveCorner(
        transition: CornerTransition,
        previous: CornerCurve,
        next: CornerCurve
    ): ResolvedCorner? {
        val previousLength = cornerCurveLength(previous)
        val nextLength = cornerCurveLength(next)
        return when (transition.kind) {
            CornerKind.CHAMFER_LEG ->
                chamfer(previousLength, nextLength, previous, next, transition.value)

            CornerKind.CHAMFER_FACE -> {
                // The leg is capped just under the shorter curve because chamfer rejects any leg
                // within 1e-8 of a curve's full length.
                val maximum = min(previousLength, nextLength) * 0.999999
                // A face wider than the chord at the largest allowed leg has no solution. The
                // bisection below assumes the chord grows with the leg length.
                if (transition.value > chord(previous, previousLength, next, maximum) + 1e-7) {
                    null
                } else {
                    // Bisect the leg length whose chord matches the requested face width.
                    var low = 0.0
                    var high = maximum
                    // 64 halvings shrink the interval to maximum / 2^64, below double precision,
                    // so the loop always runs to convergence.
                    repeat(64) {
                        val middle = (low + high) / 2.0
                        // chord returns positive infinity when a point cannot be placed, which
                        // moves high down, away from that leg.
                        if (chord(previous, previousLength, next, middle) < transition.value) {
                            low = middle
                        } else {
                            high = middle
                        }
                    }
                    chamfer(previousLength, nextLength, previous, next, (low + high) / 2.0)
                }
            }

            CornerKind.ROUND -> {
                // Try fillet centers on both offset sides and keep the one trimming the least.
                val candidates = buildList {
                    for (side in listOf(-1.0, 1.0)) {
                        val previousOffset = offsetCurve(previous, transition.value, side) ?: continue
                        val nextOffset = offsetCurve(next, transition.value, side) ?: continue
                        offsetIntersections(previousOffset, nextOffset).forEach { center ->
                            val firstPoint = tangentPoint(previous, center) ?: return@forEach
                            val secondPoint = tangentPoint(next, center) ?: return@forEach
                            val firstDistance = cornerCurveDistance(previous, firstPoint) ?: return@forEach
                            val secondDistance = cornerCurveDistance(next, secondPoint) ?: return@forEach
                            val firstRemaining = previousLength - firstDistance
                            // Tangent points must lie strictly inside both curves, so the fillet
                            // leaves some of each curve and never replaces one completely.
                            if (!(firstRemaining > 1e-7 &&
                                    secondDistance > 1e-7 &&
                                    firstDistance > 1e-7 &&
                                    secondDistance < nextLength - 1e-7)
                            ) return@forEach
                            add(
                                Candidate(
                                    center = center,
                                    first = firstPoint,
                                    second = secondPoint,
                                    score = firstRemaining + secondDistance
                                )
                            )
                        }
                    }
                }
                val candidate = candidates.minByOrNull { it.score } ?: return null
                val firstTangent = cornerCurveTangent(previous, candidate.first) ?: return null
                val firstRadius = candidate.first - candidate.center
                ResolvedCorner(
                    first = candidate.first,
                    second = candidate.second,
                    center = candidate.center,
                    clockwise = firstRadius.cross(firstTangent) < 0.0
                )
            }
        }
    }

    private fun chamfer(
        previousLength: Double,
        nextLength: Double,
        previous: CornerCurve,
        next: CornerCurve,
        distance: Double
    ): ResolvedCorner? {
        // The leg must be shorter than both curves, or the chamfer would consume a whole curve.
        if (distance >= previousLength - 1e-8 || distance >= nextLength - 1e-8) return null
        // The first point is measured back from the end of previous, and the second forward from
        // the start of next.
        val first = cornerCurvePoint(previous, previousLength - distance) ?: return null
        val second = cornerCurvePoint(next, distance) ?: return null
        return ResolvedCorner(first, second)
    }

    private fun chord(
        previous: CornerCurve,
        previousLength: Double,
        next: CornerCurve,
        distance: Double
    ): Double {
        val first = cornerCurvePoint(previous, previousLength - distance)
            ?: return Double.POSITIVE_INFINITY
        val second = cornerCurvePoint(next, distance) ?: return Double.POSITIVE_INFINITY
        return (second - first).length
    }

    /**
     * Trimming keeps an arc's center and direction, so only its sweep changes.
     */
    private fun cornerCurveWithEnd(
        curve: CornerCurve,
        end: CornerVector
    ): CornerCurve = when (curve) {
        is CornerCurve.Line -> CornerCurve.Line(curve.start, end)
        is CornerCurve.Arc -> CornerCurve.Arc(curve.start, end, curve.center, curve.clockwise)
    }

    private fun cornerCurveWithStart(
        curve: CornerCurve,
        start: CornerVector
    ): CornerCurve = when (curve) {
        is CornerCurve.Line -> CornerCurve.Line(start, curve.end)
        is CornerCurve.Arc -> CornerCurve.Arc(start, curve.end, curve.center, curve.clockwise)
    }

    private fun sampleCornerCurve(
        curve: CornerCurve,
        template: PathPoint,
        plane: MotionPlaneGeometry.Plane,
        offAxis: Double
    ): List<PathPoint> {
        val length = cornerCurveLength(curve)
        // A line needs only its end point. An arc takes the largest of one sample per 2 length
        // units, 3 per degree, or 20, capped at 2000. For example, a 90° arc of radius 10 gives
        // 270 samples.
        val count = when (curve) {
            is CornerCurve.Line -> 1
            is CornerCurve.Arc -> {
                val sweepDegrees = abs(
                    directedSweep(curve.start, curve.end, curve.center, curve.clockwise)
                ) * 180.0 / PI
                max(
                    max(ceil(length / 2.0).toInt(), ceil(sweepDegrees * 3.0).toInt()),
                    20
                ).coerceAtMost(2000)
            }
        }
        val arc = curve as? CornerCurve.Arc
        val axisCenter = arc?.let {
            // Every arc sample shares this one center, lifted into world space at offAxis.
            MotionPlaneGeometry.pointFromPlane(it.center.u, it.center.v, offAxis, plane)
        }
        // Steps start at 1, so the curve start is excluded and the last sample lands on the end.
        // curve.end is used if a point cannot be placed.
        return (1..count).map { step ->
            val synthetic = cornerCurvePoint(curve, step * length / count) ?: curve.end
            val world = MotionPlaneGeometry.pointFromPlane(synthetic.u, synthetic.v, offAxis, plane)
            template.copy(
                x = world.x.toFloat(),
                y = world.y.toFloat(),
                z = world.z.toFloat(),
                motionKind = if (arc != null) PathMotionKind.ARC else PathMotionKind.LINEAR,
                circleCenterX = axisCenter?.x?.toFloat(),
                circleCenterY = axisCenter?.y?.toFloat(),
                circleCenterZ = axisCenter?.z?.toFloat(),
                clockwise = arc?.clockwise ?: false,
                motionPlane = if (arc != null) plane else null,
                fullCircle = false
            )
        }
    }
}
