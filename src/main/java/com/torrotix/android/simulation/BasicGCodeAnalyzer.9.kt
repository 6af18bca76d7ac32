package com.torrotix.android.simulation

import com.torrotix.android.simulation.MotionPlaneGeometry.Plane
import com.torrotix.android.simulation.MotionPlaneGeometry.Point3
import kotlin.math.hypot

internal class BasicGCodeAnalyzer(
    private val defaults: PendantParams.SimulationDefaults
) {
    private data class ArcGeometryInput(
        val hasIJK: Boolean,
        val hasExplicitRadius: Boolean,
        val radius: Float?
    )

    private data class CornerVector(
        val u: Double,
        val v: Double
    ) {
        val length: Double get() = hypot(u, v)

        // Null when the vector is too short to have a usable direction.
        val normalized: CornerVector?
            get() = length.takeIf { it > 1e-9 }?.let { times(1.0 / it) }

        /**
         * Rotates a quarter turn counterclockwise, so (1, 0) becomes (0, 1).
         */
        val leftNormal: CornerVector get() = CornerVector(-v, u)

        operator fun plus(other: CornerVector) = CornerVector(u + other.u, v + other.v)
        operator fun minus(other: CornerVector) = CornerVector(u - other.u, v - other.v)
        operator fun times(scale: Double) = CornerVector(u * scale, v * scale)
        infix fun dot(other: CornerVector) = u * other.u + v * other.v
        /**
         * Positive when other points counterclockwise of this vector, negative when clockwise, and
         * zero when parallel.
         */
        infix fun cross(other: CornerVector) = u * other.v - v * other.u
    }

    private sealed class CornerCurve {
        abstract val start: CornerVector
        abstract val end: CornerVector

        data class Line(
            override val start: CornerVector,
            override val end: CornerVector
        ) : CornerCurve()

        data class Arc(
            override val start: CornerVector,
            override val end: CornerVector,
            val center: CornerVector,
            val clockwise: Boolean
        ) : CornerCurve()
    }

    private enum class CornerKind { CHAMFER_LEG, CHAMFER_FACE, ROUND }

    private data class CornerTransition(
        val kind: CornerKind,
        val value: Double,
        val plane: Plane
    )

    /**
     * The producer runs only on the first size or get call, and the lazy delegate runs it at most
     * once. SYNCHRONIZED makes concurrent first readers wait for that single run.
     */
    private class DeferredList<T>(producer: () -> List<T>) : AbstractList<T>() {
        private val values by lazy(LazyThreadSafetyMode.SYNCHRONIZED, producer)
        override val size: Int get() = values.size
        override fun get(index: Int): T = values[index]
    }

    /* Current fixed-cycle frame. XY is local code; XZ maps Z/X/Y to X/Y/Z;
     * YZ maps Z/X/Y to Y/Z/X. */
    private data class MillingCycleFrame(val plane: Plane) {
        val localXAddress: String
            get() = when (plane) {
                Plane.XY -> "X"
                Plane.XZ -> "Z"
                Plane.YZ -> "Y"
            }

        val localYAddress: String
            get() = when (plane) {
                Plane.XY -> "Y"
                Plane.XZ -> "X"
                Plane.YZ -> "Z"
            }

        /**
         * Always the axis that neither local address names, which is local Z after toLocal.
         */
        val drillingAddress: String
            get() = when (plane) {
                Plane.XY -> "Z"
                Plane.XZ -> "Y"
                Plane.YZ -> "X"
            }

        /**
         * Inverse of toMachine. For XZ the machine point (1, 2, 3) becomes local (3, 1, 2), so
         * local X is machine Z, matching localXAddress.
         */
        fun toLocal(point: Point3): Point3 = when (plane) {
            Plane.XY -> point
            Plane.XZ -> Point3(point.z, point.x, point.y)
            Plane.YZ -> Point3(point.y, point.z, point.x)
        }

        /**
         * Undoes toLocal, so toMachine(toLocal(p)) returns p for every plane.
         */
        fun toMachine(point: Point3): Point3 = when (plane) {
            Plane.XY -> point
            Plane.XZ -> Point3(point.y, point.z, point.x)
            Plane.YZ -> Point3(point.z, point.x, point.y)
        }
    }

    /* Parameters of the active milling cycle. */
    private data class MillingCycleState(
        val code: Int,
        val r: Double,
        val depth: Double,
        val peck: Double?,
        val dwellMilliseconds: Double,
        val feed: Float,
        val initialDrillingCoordinate: Double,
        val frame: MillingCycleFrame
    )
}
