package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.simulation.MotionPlaneGeometry.Point3
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

object BasicGCodeAnalyzer {

    // Recomputes the polar radius and angle of a point relative to the polar origin in the active plane.
    private fun refreshFanucPolarCoordinates(
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        reference: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        radius: Ref.DoubleRef,
        angle: Ref.DoubleRef,
        point: MotionPlaneGeometry.Point3
    ) {
        // XY measures in (x, y), XZ in (x, z) and YZ in (y, z); the first coordinate is the cosine
        // side of the angle.
        val primaryValue = when (plane.element) {
            MotionPlaneGeometry.Plane.YZ -> point.y
            else -> point.x
        }
        val secondaryReference = when (plane.element) {
            MotionPlaneGeometry.Plane.YZ -> reference.element.y
            else -> reference.element.x
        }
        val secondaryValue = when (plane.element) {
            MotionPlaneGeometry.Plane.XY -> point.y
            else -> point.z
        }
        val secondaryReferenceValue = when (plane.element) {
            MotionPlaneGeometry.Plane.XY -> reference.element.y
            else -> reference.element.z
        }
        radius.element = hypot(primaryValue - secondaryReference, secondaryValue - secondaryReferenceValue)
        // At the polar origin the angle is undefined, so the previous angle is kept rather than
        // taking atan2 of two zeros. Example: (3, 4) about (0, 0) in XY gives radius 5 and angle
        // about 53.13°.
        if (radius.element > 1.0e-12) {
            angle.element = atan2(
                secondaryValue - secondaryReferenceValue,
                primaryValue - secondaryReference
            ) * 180.0 / PI
        }
    }

    // Carries the frame position (and the polar origin, if set) from the given transform into the active one.
    private fun reexpressFramePosition(
        activeTransform: Ref.ObjectRef<CoordinateTransform>,
        framePosition: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        polar: Ref.BooleanRef,
        hasSecondaryPoint: Ref.BooleanRef,
        secondaryPosition: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        radius: Ref.DoubleRef,
        angle: Ref.DoubleRef,
        transform: CoordinateTransform
    ) {
        // The same transform needs no re-expression, and the early return avoids recomputing the
        // polar values.
        if (transform == activeTransform.element) {
            return
        }
        // The frame position goes through the given transform into machine space, then back
        // through the active transform.
        framePosition.element = activeTransform.element.unapply(
            transform.apply(framePosition.element)
        )
        if (polar.element) {
            if (hasSecondaryPoint.element) {
                secondaryPosition.element = activeTransform.element.unapply(
                    transform.apply(secondaryPosition.element)
                )
            }
            // Radius and angle are recomputed because the point and origin now sit in different
            // coordinates.
            refreshFanucPolarCoordinates(plane, secondaryPosition, radius, angle, framePosition.element)
        }
    }

    // With constant surface speed on a lathe the rpm follows from the current X, capped by the maximum speed.
    private fun effectiveSpindleSpeed(
        constantSurface: Ref.BooleanRef,
        type: MachineType,
        spindleSpeed: Ref.FloatRef,
        maxSpindleSpeed: Ref.ObjectRef<Float?>,
        point: Point3
    ): Float {
        if (!constantSurface.element || type != MachineType.TURNING) {
            return spindleSpeed.element
        }
        val radius = abs(point.x)
        // Near the axis this would divide by almost zero, so the maximum speed is used, or the
        // programmed value when no maximum is set.
        if (radius <= 1.0e-6) {
            return maxSpindleSpeed.element ?: spindleSpeed.element
        }
        // The programmed speed is read as surface speed. Example: 200 at x = 50 gives 200 * 1000 /
        // (50π), about 1273, before the maximum-speed cap.
        val computed = (
            spindleSpeed.element * 1000.0 / (radius * PI)
            ).toFloat()
        return maxSpindleSpeed.element?.let { min(computed, it) } ?: computed
    }

    private fun resolvedAxisTargetOffAxis(
        words: Map<String, Float>,
        absoluteMode: Ref.BooleanRef,
        axis: String,
        value: Double
    ): Double {
        // A missing word keeps the current value; absolute mode replaces it and incremental mode
        // adds to it.
        val axisValue = words[axis] ?: return value
        return if (absoluteMode.element) axisValue.toDouble() else value + axisValue.toDouble()
    }

    // Target point of a motion: Siemens polar words, Fanuc polar coordinates, or plain axis words.
    private fun resolvedAxisTarget(
        current: Ref.ObjectRef<Point3>,
        controller: Controller,
        polarRadius: Float?,
        polarAngle: Float?,
        absoluteMode: Ref.BooleanRef,
        polarAngleState: Ref.DoubleRef,
        words: Map<String, Float>,
        relativeWords: Map<String, Float>,
        offsetsActive: Ref.BooleanRef,
        lineCodes: List<String>,
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        planeWords: Map<String, Float>,
        radiusOffset: Ref.DoubleRef,
        angleOffset: Ref.DoubleRef,
        origin: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        radiusOffsetApplies: Ref.BooleanRef,
        type: MachineType,
        xScale: Double,
        point: Point3 = current.element
    ): Point3 {
        if (controller == Controller.SIEMENS && (polarRadius != null || polarAngle != null)) {
            // Without a radius word, the current distance from the XY origin is kept.
            val radius = polarRadius?.toDouble() ?: hypot(point.x, point.y)
            val angle = if (absoluteMode.element) {
                polarAngle?.toDouble() ?: polarAngleState.element
            } else {
                polarAngleState.element + (polarAngle?.toDouble() ?: 0.0)
            }
            // The angle is stored so that later blocks resolve incremental or missing angles
            // against it.
            polarAngleState.element = angle
            val radians = angle * PI / 180.0
            return Point3(
                x = radius * cos(radians),
                y = radius * sin(radians),
                z = words["Z"]?.let { point.z + it } ?: relativeWords["Z"]?.toDouble() ?: point.z
            )
        }
        if (
            controller == Controller.FANUC &&
            offsetsActive.element &&
            "G53" !in lineCodes
        ) {
            val radiusWord = when (plane.element) {
                MotionPlaneGeometry.Plane.XY, MotionPlaneGeometry.Plane.XZ ->
                    relativeWords["X"]?.toDouble()
                MotionPlaneGeometry.Plane.YZ -> relativeWords["Y"]?.toDouble()
            }
            val angleWord = when (plane.element) {
                MotionPlaneGeometry.Plane.XY -> planeWords["Y"]?.toDouble()
                MotionPlaneGeometry.Plane.XZ, MotionPlaneGeometry.Plane.YZ ->
                    planeWords["Z"]?.toDouble()
            }
            if (radiusWord != null || angleWord != null) {
                // A missing radius word falls back to the current radius; a given one is added to
                // it only when radiusOffsetApplies is set.
                val radius = radiusWord?.let {
                    if (radiusOffsetApplies.element) it + radiusOffset.element else it
                } ?: radiusOffset.element
                // An absolute angle is taken as is, an incremental one is added to the current
                // angle, and a missing one keeps it.
                val angle = angleWord?.let {
                    if (absoluteMode.element) it else it + angleOffset.element
                } ?: angleOffset.element
                val radians = angle * PI / 180.0
                val primary = radius * cos(radians)
                val secondary = radius * sin(radians)
                return when (plane.element) {
                    MotionPlaneGeometry.Plane.XY -> Point3(
                        x = origin.element.x + primary,
                        y = origin.element.y + secondary,
                        z = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "Z", point.z)
                    )
                    MotionPlaneGeometry.Plane.XZ -> Point3(
                        x = origin.element.x + primary,
                        y = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "Y", point.y),
                        z = origin.element.z + secondary
                    )
                    MotionPlaneGeometry.Plane.YZ -> Point3(
                        x = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "X", point.x),
                        y = origin.element.y + primary,
                        z = origin.element.z + secondary
                    )
                }
            }
        }
        // Precedence for each axis: the words entry, added to the current position, comes first;
        // then U or W on Fanuc turning, always incremental; then the X, Y or Z word by mode.
        val x = words["X"]?.let { point.x + it }
            ?: relativeWords["U"]?.takeIf {
                controller == Controller.FANUC && type == MachineType.TURNING
            }?.let { point.x + it }
            ?: relativeWords["X"]?.let {
                // Only X is multiplied by xScale, and this applies in both absolute and
                // incremental mode.
                val value = it.toDouble() * xScale
                if (absoluteMode.element) value else value + point.x
            }
            ?: point.x
        val y = words["Y"]?.let { point.y + it }
            ?: relativeWords["Y"]?.let {
                if (absoluteMode.element) it.toDouble() else point.y + it
            }
            ?: point.y
        val z = words["Z"]?.let { point.z + it }
            ?: relativeWords["W"]?.takeIf {
                controller == Controller.FANUC && type == MachineType.TURNING
            }?.let { point.z + it }
            ?: relativeWords["Z"]?.let {
                if (absoluteMode.element) it.toDouble() else point.z + it
            }
            ?: point.z
        return Point3(x, y, z)
    }

    private fun buildResolvedExecutionSteps(
        executionGrouping: ResolvedExecutionGrouping,
        points: List<PathPoint>,
        suppressedExecutionLines: Set<Int>,
        spindleChangesByExecution: Map<Int, Float>,
        system: CncSystem
    ): List<ResolvedExecutionStep> {
        val steps = mutableListOf<ResolvedExecutionStep>()
        // With no points the cursor stays at -1 and the placeholder point supplies the coordinates
        // of non-motion steps.
        var pointCursor = points.indices.firstOrNull() ?: -1
        var currentPoint = points.getOrNull(pointCursor) ?: PathPoint(0f, 0f, true)
        // Indices are taken before filtering, so pointIndex and pointCursor refer to positions in
        // the full points list.
        val pointsByExecution = points
            .withIndex()
            .filter { it.value.isExecutionStepEndpoint }
            .groupBy { it.value.executionIndex }

        executionGrouping.executionIndices.forEach {
            val executionIndex = it.toInt()
            // The boundary step takes the position reached before any motion of this execution.
            executionGrouping.boundariesByExecution[executionIndex]?.let { boundary ->
                steps += ResolvedExecutionStep(
                    sourceLine = boundary.lineNumber,
                    kind = ResolvedStepKind.LINE_BOUNDARY,
                    pointIndex = null,
                    x = currentPoint.x,
                    y = currentPoint.y,
                    z = currentPoint.z,
                    spindleSpeed = currentPoint.spindleSpeed,
                    variables = boundary.variables
                )
            }
            (executionGrouping.linesByExecution[executionIndex] ?: emptyList()).forEach { line ->
                if ((line.displayLineNumber ?: line.lineNumber) in suppressedExecutionLines) {
                    return@forEach
                }
                if (line.isControlFlowBoundary) {
                    steps += ResolvedExecutionStep(
                        sourceLine = line.lineNumber,
                        displayLineNumber = line.displayLineNumber,
                        sourceProgramName = line.sourceProgramName,
                        kind = ResolvedStepKind.CONTROL_FLOW,
                        pointIndex = null,
                        x = currentPoint.x,
                        y = currentPoint.y,
                        z = currentPoint.z,
                        spindleSpeed = currentPoint.spindleSpeed,
                        variables = line.variables
                    )
                    return@forEach
                }

                val executedPoints = pointsByExecution[line.executionIndex].orEmpty()
                // The spindle change is applied before the points are walked, so this line's steps
                // and any later state steps carry the new speed.
                spindleChangesByExecution[line.executionIndex]?.let { speed ->
                    currentPoint = currentPoint.copy(spindleSpeed = speed)
                }
                if (executedPoints.isEmpty()) {
                    val resolvedFrameChange = isResolvedFrameChange(line.text, system)
                    // Frame changes never count as a motion, so a frame line without points
                    // becomes a state change even if it carries axis words.
                    val explicitMotionKind = if (resolvedFrameChange) {
                        null
                    } else {
                        explicitMotionKind(line.text)
                    }
                    // A motion line that produced no points reuses the last point index. This
                    // requires that at least one point exists.
                    if (explicitMotionKind != null && hasProgrammedAxis(line.text) && pointCursor >= 0) {
                        steps += ResolvedExecutionStep(
                            sourceLine = line.lineNumber,
                            displayLineNumber = line.displayLineNumber,
                            sourceProgramName = line.sourceProgramName,
                            kind = explicitMotionKind,
                            pointIndex = pointCursor,
                            x = currentPoint.x,
                            y = currentPoint.y,
                            z = currentPoint.z,
                            spindleSpeed = currentPoint.spindleSpeed,
                            variables = line.variables
                        )
                    } else if (resolvedFrameChange || isResolvedStateChange(line.text)) {
                        steps += ResolvedExecutionStep(
                            sourceLine = line.lineNumber,
                            displayLineNumber = line.displayLineNumber,
                            sourceProgramName = line.sourceProgramName,
                            kind = ResolvedStepKind.STATE_CHANGE,
                            pointIndex = null,
                            x = currentPoint.x,
                            y = currentPoint.y,
                            z = currentPoint.z,
                            spindleSpeed = currentPoint.spindleSpeed,
                            variables = line.variables
                        )
                    }
                    return@forEach
                }
                executedPoints.forEach { indexed ->
                    pointCursor = indexed.index
                    currentPoint = indexed.value
                    // The point's own source line is kept only when that line is suppressed;
                    // otherwise the step is attributed to the line being walked.
                    steps += indexed.value.toResolvedExecutionStep(
                        sourceLine = indexed.value.sourceLine
                            .takeIf { indexed.value.sourceLine in suppressedExecutionLines }
                            ?: line.lineNumber,
                        displayLineNumber = line.displayLineNumber,
                        sourceProgramName = line.sourceProgramName,
                        pointIndex = indexed.index
                    )
                }
            }
        }
        return steps
    }

    private fun PathPoint.toResolvedExecutionStep(
        sourceLine: Int,
        displayLineNumber: Int?,
        sourceProgramName: String?,
        pointIndex: Int
    ): ResolvedExecutionStep = ResolvedExecutionStep(
        sourceLine = sourceLine,
        displayLineNumber = displayLineNumber,
        sourceProgramName = sourceProgramName,
        kind = when {
            // Order matters: a dwell wins over rapid, and rapid wins over arc.
            dwellSeconds > 0f -> ResolvedStepKind.DWELL
            rapid -> ResolvedStepKind.RAPID
            motionKind == PathMotionKind.ARC -> ResolvedStepKind.ARC
            else -> ResolvedStepKind.LINEAR
        },
        pointIndex = pointIndex,
        x = x,
        y = y,
        z = z,
        spindleSpeed = spindleSpeed,
        variables = variables
    )

    private fun buildResolvedTrace(
        executionGrouping: ResolvedExecutionGrouping,
        points: List<PathPoint>,
        system: CncSystem
    ): Pair<List<ResolvedInstruction>, List<LoweringTraceEntry>> {
        val instructions = mutableListOf<ResolvedInstruction>()
        val traceEntries = mutableListOf<LoweringTraceEntry>()
        val endpointPointsByExecution = points.asSequence()
            .filter { it.isExecutionStepEndpoint }
            .groupBy { it.executionIndex }

        executionGrouping.executionIndices.forEach { executionIndex ->
            val executionIndexInt = executionIndex.toInt()
            val boundary = executionGrouping.boundariesByExecution[executionIndexInt]
            if (boundary != null) {
                // A boundary instruction carries no text and no motions.
                buildResolvedTraceAppend(
                    instructions,
                    traceEntries,
                    ResolvedInstruction(
                        sourceLine = boundary.lineNumber,
                        executionIndex = executionIndexInt,
                        kind = ResolvedInstructionKind.LINE_BOUNDARY,
                        resolvedText = ""
                    ),
                    emptyList()
                )
            }

            val lines = executionGrouping.linesByExecution[executionIndexInt].orEmpty()
            lines.forEach { line ->
                val executionPoints = endpointPointsByExecution[executionIndexInt].orEmpty()
                // A frame change counts as a modal change only when the execution produced no
                // endpoints.
                val (kind, syntax) = if (executionPoints.isEmpty() && isResolvedFrameChange(line.text, system)) {
                    ResolvedInstructionKind.MODAL_CHANGE to null
                } else {
                    resolvedInstructionKind(line.text)
                }
                val instruction = ResolvedInstruction(
                    sourceLine = line.lineNumber,
                    displayLineNumber = line.displayLineNumber,
                    sourceProgramName = line.sourceProgramName,
                    executionIndex = executionIndexInt,
                    kind = kind,
                    syntax = syntax,
                    resolvedText = line.text
                )
                buildResolvedTraceAppend(
                    instructions,
                    traceEntries,
                    instruction,
                    executionPoints.map { point ->
                        ResolvedBasicMotion(
                            kind = when {
                                point.dwellSeconds > 0f -> ResolvedStepKind.DWELL
                                point.rapid -> ResolvedStepKind.RAPID
                                point.motionKind == PathMotionKind.ARC -> ResolvedStepKind.ARC
                                else -> ResolvedStepKind.LINEAR
                            },
                            x = point.x,
                            y = point.y,
                            z = point.z,
                            feedRate = point.feedRate,
                            sourceLine = line.lineNumber
                        )
                    }
                )
            }
        }
        return instructions to traceEntries
    }

}
