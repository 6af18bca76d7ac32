/*
 * Maps 3D points to and from 2D coordinates in one of three motion planes and derives circular arc
 * geometry in that plane. planeCoordinates and pointFromPlane are inverses for the same plane and
 * scale, with the off-plane value passed back in separately; the XZ plane puts Z in u and scaled X
 * in v. Arc centers come either from IJK offsets or from a signed radius, where centerFromRadius
 * picks one of two candidates by scoring their sweep. arcMetrics projects start, end and center,
 * then combines the signed sweep with off-plane travel into a helical length.
 */
package com.torrotix.android.simulation

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

object MotionPlaneGeometry {
    enum class Plane {
        XY,
        XZ,
        YZ,
    }

    data class PlanePoint(
        val u: Double,
        val v: Double,
    )

    data class Point3(
        val x: Double,
        val y: Double,
        val z: Double,
    )

    fun planeCoordinates(
        point: Point3,
        plane: Plane,
        xProgramScale: Double = 1.0,
    ): PlanePoint =
        when (plane) {
            Plane.XY -> PlanePoint(point.x, point.y)
            /**
             * u is Z and v is X times xProgramScale, so point (2, 5, 7) with scale 2 gives
             * PlanePoint(7, 4).
             */
            Plane.XZ -> PlanePoint(point.z, point.x * xProgramScale)
            Plane.YZ -> PlanePoint(point.y, point.z)
        }

    fun pointFromPlane(
        u: Double,
        v: Double,
        offAxis: Double,
        plane: Plane,
        xProgramScale: Double = 1.0,
    ): Point3 {
        // The XZ case divides by the scale, so a near-zero scale throws IllegalArgumentException
        // whatever the plane.
        require(abs(xProgramScale) > 1e-12) { "xProgramScale must not be zero." }
        return when (plane) {
            Plane.XY -> Point3(u, v, offAxis)
            Plane.XZ -> Point3(v / xProgramScale, offAxis, u)
            Plane.YZ -> Point3(offAxis, u, v)
        }
    }

    fun offAxisValue(
        point: Point3,
        plane: Plane,
    ): Double =
        when (plane) {
            Plane.XY -> point.z
            Plane.XZ -> point.y
            Plane.YZ -> point.x
        }

    fun centerFromIJK(
        start: Point3,
        i: Double = 0.0,
        j: Double = 0.0,
        k: Double = 0.0,
    ): Point3 = Point3(start.x + i, start.y + j, start.z + k)

    fun sweepAngle(
        start: PlanePoint,
        end: PlanePoint,
        center: PlanePoint,
        clockwise: Boolean,
        tolerance: Double = 1e-9,
    ): Double {
        // When start and end coincide, the move counts as a full circle, giving minus or plus 2π
        // by direction.
        if (abs(start.u - end.u) < tolerance && abs(start.v - end.v) < tolerance) {
            return if (clockwise) -(2.0 * PI) else 2.0 * PI
        }
        val startAngle = atan2(start.v - center.v, start.u - center.u)
        val endAngle = atan2(end.v - center.v, end.u - center.u)
        var sweep = endAngle - startAngle
        // atan2 yields angles in (-π, π], so the raw difference lies in (-2π, 2π) and one 2π wrap
        // makes its sign match the direction; start angle 0, end angle π/2 clockwise gives π/2 -
        // 2π = -3π/2.
        if (clockwise && sweep >= 0.0) {
            sweep -= 2.0 * PI
        } else if (!clockwise && sweep <= 0.0) {
            sweep += 2.0 * PI
        }
        return sweep
    }

    fun centerFromRadius(
        radius: Double,
        start: Point3,
        end: Point3,
        clockwise: Boolean,
        plane: Plane,
        xProgramScale: Double = 1.0,
        tolerance: Double = 1e-9,
    ): Point3? {
        val absoluteRadius = abs(radius)
        val startPlane = planeCoordinates(start, plane, xProgramScale)
        val endPlane = planeCoordinates(end, plane, xProgramScale)
        val du = endPlane.u - startPlane.u
        val dv = endPlane.v - startPlane.v
        val chordLength = hypot(du, dv)
        // No center exists when the chord is zero length or longer than the diameter plus
        // tolerance.
        if (chordLength <= tolerance || chordLength > absoluteRadius * 2.0 + tolerance) return null

        val midpoint = PlanePoint((startPlane.u + endPlane.u) / 2.0, (startPlane.v + endPlane.v) / 2.0)
        // This is the distance from the chord midpoint to the center along the perpendicular; max
        // stops rounding from producing a negative root, and radius 5 with chord 8 gives offset 3.
        val offset = sqrt(max(0.0, absoluteRadius * absoluteRadius - (chordLength * chordLength) / 4.0))
        // The vector (-dv, du) scaled by offset/chordLength is perpendicular to the chord, so the
        // two candidates sit on either side of the midpoint.
        val offsetU = (dv / chordLength) * offset
        val offsetV = (du / chordLength) * offset
        val candidates =
            listOf(
                PlanePoint(midpoint.u - offsetU, midpoint.v + offsetV),
                PlanePoint(midpoint.u + offsetU, midpoint.v - offsetV),
            )
        // A zero or positive radius asks for the arc of at most π, and a negative radius asks for
        // the larger arc.
        val wantMinor = radius >= 0.0

        // Penalizes candidates whose arc is not the requested minor/major arc.
        fun score(candidate: PlanePoint): Double {
            val signedSweep = sweepAngle(startPlane, endPlane, candidate, clockwise, tolerance)
            val magnitude = abs(signedSweep)
            val isMinor = magnitude <= PI + tolerance
            return (if (isMinor == wantMinor) 0.0 else 10.0) + magnitude
        }

        // A wrong arc type adds 10, which exceeds any possible sweep of at most 2π, so arc type
        // decides first and the smaller sweep breaks ties.
        val best = candidates.minByOrNull(::score) ?: return null
        // The center keeps the start point's off-plane coordinate.
        return pointFromPlane(best.u, best.v, offAxisValue(start, plane), plane, xProgramScale)
    }

    data class ArcMetrics(
        val start: PlanePoint,
        val end: PlanePoint,
        val center: PlanePoint,
        val radius: Double,
        val sweep: Double,
        val offStart: Double,
        val offEnd: Double,
        val arcLength: Double,
    )

    fun arcMetrics(
        start: Point3,
        end: Point3,
        center: Point3,
        clockwise: Boolean,
        plane: Plane,
        additionalTurns: Int = 0,
        xProgramScale: Double = 1.0,
        tolerance: Double = 1e-9,
    ): ArcMetrics? {
        val startPlane = planeCoordinates(start, plane, xProgramScale)
        val endPlane = planeCoordinates(end, plane, xProgramScale)
        val centerPlane = planeCoordinates(center, plane, xProgramScale)
        /**
         * The radius is the start point's distance from the center, and a radius at or below
         * tolerance returns null.
         */
        val radius = hypot(startPlane.u - centerPlane.u, startPlane.v - centerPlane.v)
        if (radius <= tolerance) return null
        /**
         * Extra full turns are added in the sweep's direction, and negative counts are clamped to
         * zero.
         */
        val sweep = sweepAngle(startPlane, endPlane, centerPlane, clockwise, tolerance) +
            max(0, additionalTurns) * (if (clockwise) -(2.0 * PI) else 2.0 * PI)
        val offStart = offAxisValue(start, plane)
        val offEnd = offAxisValue(end, plane)
        /**
         * The length treats the path as a helix, so radius 1, sweep π and an off-axis change of 0
         * give π.
         */
        val arcLength = hypot(abs(sweep) * radius, offEnd - offStart)
        return ArcMetrics(
            start = startPlane,
            end = endPlane,
            center = centerPlane,
            radius = radius,
            sweep = sweep,
            offStart = offStart,
            offEnd = offEnd,
            arcLength = arcLength,
        )
    }
}
