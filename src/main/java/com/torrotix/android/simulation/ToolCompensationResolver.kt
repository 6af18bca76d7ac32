/*
 * Computes tool-compensated positions for linear and arc moves from nominal points and a
 * ToolCompensationState. Length compensation shifts Z by the length offset. Radius compensation
 * offsets lines sideways and scales arc radii about their center; it acts only under codes 41/42
 * with a non-zero offset. For turning, the work is done in a Z/X plane with X halved, and the
 * lathe tip vector adds a further shift. Linear start and end share offsetLine, which returns the
 * shifted start and the unchanged direction, and pointFromCompensationPlane maps the result back.
 */
package com.torrotix.android.simulation

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

object ToolCompensationResolver {
    /**
     * Code 43 adds activeLengthOffset to Z and 44 subtracts it; with any other code the point is
     * returned unchanged, e.g. z=10 with offset 2 under code 44 gives z=8.
     */
    fun applyLengthCompensation(
        point: MotionPlaneGeometry.Point3,
        state: ToolCompensationState
    ): MotionPlaneGeometry.Point3 = when (state.lengthCompensation) {
        43 -> point.copy(z = point.z + state.activeLengthOffset)
        44 -> point.copy(z = point.z - state.activeLengthOffset)
        else -> point
    }

    /**
     * Returns null when radius compensation is inactive or the segment has zero in-plane length,
     * so the caller can fall back to the nominal start; the off-plane coordinate comes from the
     * length-compensated start.
     */
    fun compensatedLinearStart(
        nominalStart: MotionPlaneGeometry.Point3,
        nominalEnd: MotionPlaneGeometry.Point3,
        state: ToolCompensationState
    ): MotionPlaneGeometry.Point3? {
        val line = offsetLine(nominalStart, nominalEnd, state) ?: return null
        return pointFromCompensationPlane(line.pU, line.pV, applyLengthCompensation(nominalStart, state), state.isTurning)
    }

    /**
     * Never null: without a usable offset line only length compensation applies. Adding the
     * nominal delta to the shifted start keeps the compensated segment parallel to the nominal one
     * and the same length.
     */
    fun compensatedLinearEnd(
        nominalStart: MotionPlaneGeometry.Point3,
        nominalEnd: MotionPlaneGeometry.Point3,
        state: ToolCompensationState
    ): MotionPlaneGeometry.Point3 {
        val compensatedEnd = applyLengthCompensation(nominalEnd, state)
        val line = offsetLine(nominalStart, nominalEnd, state) ?: return compensatedEnd
        return pointFromCompensationPlane(
            line.pU + line.dU,
            line.pV + line.dV,
            compensatedEnd,
            state.isTurning
        )
    }

    /**
     * Length compensation is applied to all three points first. Radius compensation then moves
     * start and end along their radii, e.g. radius 10, offset 1, code 41, clockwise gives delta
     * +1, scale 1.1, new radius 11.
     */
    fun compensatedArcGeometry(
        start: MotionPlaneGeometry.Point3,
        end: MotionPlaneGeometry.Point3,
        center: MotionPlaneGeometry.Point3,
        clockwise: Boolean,
        plane: MotionPlaneGeometry.Plane,
        state: ToolCompensationState,
        xProgramScale: Double
    ): CompensatedArcGeometry {
        val compensatedStart = applyLengthCompensation(start, state)
        val compensatedEnd = applyLengthCompensation(end, state)
        val compensatedCenter = applyLengthCompensation(center, state)
        if (!isRadiusCompensationActive(state)) {
            return CompensatedArcGeometry(compensatedStart, compensatedEnd, compensatedCenter)
        }

        val delta = arcRadiusOffset(clockwise, state)
        val uv = MotionPlaneGeometry::planeCoordinates
        val centerUv = uv(compensatedCenter, plane, xProgramScale)
        val startUv = uv(compensatedStart, plane, xProgramScale)
        val endUv = uv(compensatedEnd, plane, xProgramScale)
        val startRadius = hypot(startUv.u - centerUv.u, startUv.v - centerUv.v)
        val endRadius = hypot(endUv.u - centerUv.u, endUv.v - centerUv.v)
        // A start or end lying on the center has no radial direction to scale along, so only
        // length compensation is kept.
        if (startRadius <= TOLERANCE || endRadius <= TOLERANCE) {
            return CompensatedArcGeometry(compensatedStart, compensatedEnd, compensatedCenter)
        }

        // The new radius is clamped at TOLERANCE so that an offset larger than the radius cannot
        // flip the point through the center; radius 2 with delta -3 collapses onto the center.
        val startScale = max(startRadius + delta, TOLERANCE) / startRadius
        val endScale = max(endRadius + delta, TOLERANCE) / endRadius
        val adjustedStart = MotionPlaneGeometry.pointFromPlane(
            centerUv.u + (startUv.u - centerUv.u) * startScale,
            centerUv.v + (startUv.v - centerUv.v) * startScale,
            MotionPlaneGeometry.offAxisValue(compensatedStart, plane),
            plane,
            xProgramScale
        )
        val adjustedEnd = MotionPlaneGeometry.pointFromPlane(
            centerUv.u + (endUv.u - centerUv.u) * endScale,
            centerUv.v + (endUv.v - centerUv.v) * endScale,
            MotionPlaneGeometry.offAxisValue(compensatedEnd, plane),
            plane,
            xProgramScale
        )
        val adjustedCenter = MotionPlaneGeometry.pointFromPlane(
            centerUv.u,
            centerUv.v,
            MotionPlaneGeometry.offAxisValue(compensatedCenter, plane),
            plane,
            xProgramScale
        )

        if (!state.isTurning) {
            return CompensatedArcGeometry(adjustedStart, adjustedEnd, adjustedCenter)
        }

        // In turning, the whole arc is moved by the tip vector times the offset; the X shift is
        // doubled to match the halved X of the compensation plane.
        val tipVector = latheTipVector(state.latheTipDirection)
        val xShift = tipVector.first * 2.0 * state.activeRadiusOffset
        val zShift = tipVector.second * state.activeRadiusOffset
        return CompensatedArcGeometry(
            adjustedStart.copy(x = adjustedStart.x - xShift, z = adjustedStart.z - zShift),
            adjustedEnd.copy(x = adjustedEnd.x - xShift, z = adjustedEnd.z - zShift),
            adjustedCenter.copy(x = adjustedCenter.x - xShift, z = adjustedCenter.z - zShift)
        )
    }

    // Radius compensation applies only for codes 41/42 with a non-zero offset.
    fun isRadiusCompensationActive(state: ToolCompensationState): Boolean =
        setOf(41, 42).contains(state.radiusCompensation) && abs(state.activeRadiusOffset) > TOLERANCE

    /**
     * The first value of each pair is applied to X and the second to Z; any other direction,
     * including the default 9, gives no tip shift.
     */
    fun latheTipVector(direction: Int): Pair<Double, Double> = when (direction) {
        1 -> -1.0 to -1.0
        2 -> -1.0 to 1.0
        3 -> 1.0 to 1.0
        4 -> 1.0 to -1.0
        5 -> 0.0 to 1.0
        6 -> 1.0 to 0.0
        7 -> 0.0 to -1.0
        8 -> -1.0 to 0.0
        else -> 0.0 to 0.0
    }

    /**
     * The normal is the direction rotated 90° counterclockwise in (u, v) for code 41 and clockwise
     * otherwise. For example, dU=10, dV=0, code 41 and offset 0.5 move the start by +0.5 in v.
     */
    private fun offsetLine(
        start: MotionPlaneGeometry.Point3,
        end: MotionPlaneGeometry.Point3,
        state: ToolCompensationState
    ): OffsetLine? {
        if (!isRadiusCompensationActive(state)) {
            return null
        }

        val startCoordinates = compensationPlaneCoordinates(start, state.isTurning)
        val endCoordinates = compensationPlaneCoordinates(end, state.isTurning)
        val dU = endCoordinates.first - startCoordinates.first
        val dV = endCoordinates.second - startCoordinates.second
        val deltaLength = hypot(dU, dV)
        if (deltaLength <= TOLERANCE) {
            return null
        }

        val side = if (state.radiusCompensation == 41) 1.0 else -1.0
        var offsetU = side * -dV / deltaLength
        var offsetV = side * dU / deltaLength

        // The tip vector is subtracted after normalising, so the combined offset is no longer unit
        // length; its Z part goes to u and its X part to v.
        if (state.isTurning) {
            val tipVector = latheTipVector(state.latheTipDirection)
            offsetU -= tipVector.second
            offsetV -= tipVector.first
        }

        return OffsetLine(
            pU = startCoordinates.first + offsetU * state.activeRadiusOffset,
            pV = startCoordinates.second + offsetV * state.activeRadiusOffset,
            dU = dU,
            dV = dV
        )
    }

    // For turning, the plane is Z/X with X halved.
    private fun compensationPlaneCoordinates(
        point: MotionPlaneGeometry.Point3,
        isTurning: Boolean
    ): Pair<Double, Double> =
        if (isTurning) point.z to point.x / 2.0 else point.x to point.y

    /**
     * Inverts compensationPlaneCoordinates, doubling v back into X, and takes the remaining
     * coordinate from basePoint.
     */
    private fun pointFromCompensationPlane(
        u: Double,
        v: Double,
        basePoint: MotionPlaneGeometry.Point3,
        isTurning: Boolean
    ): MotionPlaneGeometry.Point3 =
        if (isTurning) MotionPlaneGeometry.Point3(v * 2.0, basePoint.y, u) else MotionPlaneGeometry.Point3(u, v, basePoint.z)

    /**
     * A positive result grows the arc radius; this happens for code 41 clockwise or code 42
     * counterclockwise.
     */
    private fun arcRadiusOffset(
        clockwise: Boolean,
        state: ToolCompensationState
    ): Double {
        val compensationSign = if (state.radiusCompensation == 41) 1.0 else -1.0
        val directionSign = if (clockwise) 1.0 else -1.0
        return state.activeRadiusOffset * compensationSign * directionSign
    }

    /**
     * Lengths, radii and offsets at or below this are treated as zero.
     */
    private const val TOLERANCE = 1e-9

    /**
     * pU and pV are the shifted start; dU and dV are the nominal direction, not normalised.
     */
    private data class OffsetLine(
        val pU: Double,
        val pV: Double,
        val dU: Double,
        val dV: Double
    )
}
