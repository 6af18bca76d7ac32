/*
 * Holds one immutable-by-default point of a simulated tool path, with its position, motion and arc
 * data, feed and spindle settings, and source-line links.
 */
package com.torrotix.android.simulation

/**
 * instructionLineNumber starts as sourceLine and modalFeedRate as feedRate, but copy(sourceLine =
 * 7) keeps the old instructionLineNumber. The var fields stay writable after construction, and
 * because they take part in equals and hashCode, changing one changes how the point compares.
 */
data class PathPoint(
    val x: Float,
    val y: Float,
    val rapid: Boolean,
    val z: Float = 0f,
    val sourceLine: Int = 0,
    val feedRate: Float = 0f,
    val spindleSpeed: Float = 0f,
    val variables: Map<String, Double> = emptyMap(),
    val dwellSeconds: Float = 0f,
    val feedPerRevolution: Boolean = false,
    val motionKind: PathMotionKind = PathMotionKind.LINEAR,
    val arcCenterX: Float? = null,
    val arcCenterY: Float? = null,
    val arcCenterZ: Float? = null,
    val arcClockwise: Boolean = false,
    val arcPlane: MotionPlaneGeometry.Plane? = null,
    val isHelix: Boolean = false,
    val isExecutionStepEndpoint: Boolean = true,
    var executionIndex: Int = 0,
    var instructionLineNumber: Int = sourceLine,
    var displayLineNumber: Int? = null,
    val isProgramCoordinatePoint: Boolean = true,
    val modalFeedRate: Float = feedRate,
    var millingAuxiliaryAxes: MillingAuxiliaryAxisState = MillingAuxiliaryAxisState.EMPTY,
    var sourceProgramName: String? = null,
    var coordinateSystemSlot: Int = 0
)
