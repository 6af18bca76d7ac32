package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.common.AddressExpressionScanner
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.execution.ExpressionEvaluator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object BasicGCodeAnalyzer {
    /**
     * Keyed by upper-case address; addresses not present fall back to patterns built on each call.
     */
    private val assignedAddressPatterns: Map<String, Regex>
    private val incrementalAddressPatterns: Map<String, Regex>

    private fun lowerMillingCycle(
        points: MutableList<PathPoint>,
        start: MotionPlaneGeometry.Point3,
        cycle: MillingCycleState,
        positionWords: Map<String, Float>,
        resolvePosition: (MotionPlaneGeometry.Point3) -> MotionPlaneGeometry.Point3,
        returnToInitialPlane: Boolean,
        lineNumber: Int,
        modalFeedRate: Float,
        modalSpindleSpeed: Float,
        variables: Map<String, Double>,
        coordinateTransform: CoordinateTransform,
        feedPerRevolution: Boolean,
        toolCompensationState: ToolCompensationState,
        maximumGeneratedPathPointCount: Int
    ): MotionPlaneGeometry.Point3 {
        // Position is tracked in the cycle frame so depth, R and pecks are plain z values; it is
        // mapped back to machine coordinates only when points are appended and on return.
        var position = cycle.frame.toLocal(start)

        fun emit(
            target: MotionPlaneGeometry.Point3,
            rapid: Boolean,
            feed: Float = modalFeedRate,
            dwellSeconds: Float = 0f
        ) {
            // Position is updated before appending so a following dwell or shifted move starts
            // from this target.
            position = target
            appendPoint(
                points,
                coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(target),
                        toolCompensationState
                    )
                ).toPathPoint(
                    rapid = rapid,
                    lineNumber = lineNumber,
                    feed = feed,
                    spindle = modalSpindleSpeed,
                    vars = variables,
                    dwellSeconds = dwellSeconds,
                    feedPerRevolution = feedPerRevolution,
                    lastMark = modalFeedRate
                ),
                maximumGeneratedPathPointCount
            )
        }

        fun dwellIfRequested() {
            // A dwell is a zero-feed point at the current position; 500 ms becomes 0.5 s.
            if (cycle.dwellMilliseconds > 0.0) {
                emit(
                    target = position,
                    rapid = false,
                    feed = 0f,
                    dwellSeconds = (cycle.dwellMilliseconds / 1_000.0).toFloat()
                )
            }
        }

        // K sets the repeat count. Missing K means one pass, zero or negative means none (position
        // is returned unchanged), and a fraction is truncated, so 2.7 gives 2.
        val occurrenceCount = positionWords["K"]?.toInt()?.coerceAtLeast(0) ?: 1
        repeat(occurrenceCount) {
            // Each pass resolves its target from the previous hole, through machine coordinates
            // and back, so incremental words step from hole to hole.
            val targetInCycleFrame =
                cycle.frame.toLocal(resolvePosition(cycle.frame.toMachine(position)))
            val cycleX = targetInCycleFrame.x
            val cycleY = targetInCycleFrame.y

            // Rapid over the hole at the current height first, then down to R, so the tool never
            // crosses to a new hole below its starting height.
            position = MotionPlaneGeometry.Point3(cycleX, cycleY, position.z)
            appendPoint(
                points,
                coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(position),
                        toolCompensationState
                    )
                ).toPathPoint(
                    rapid = true,
                    lineNumber = lineNumber,
                    feed = modalFeedRate,
                    spindle = modalSpindleSpeed,
                    vars = variables,
                    feedPerRevolution = feedPerRevolution
                ),
                maximumGeneratedPathPointCount
            )

            position = MotionPlaneGeometry.Point3(cycleX, cycleY, cycle.r)
            appendPoint(
                points,
                coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(position),
                        toolCompensationState
                    )
                ).toPathPoint(
                    rapid = true,
                    lineNumber = lineNumber,
                    feed = modalFeedRate,
                    spindle = modalSpindleSpeed,
                    vars = variables,
                    feedPerRevolution = feedPerRevolution
                ),
                maximumGeneratedPathPointCount
            )

            // Cycle codes not listed here still perform both approach rapids but do no machining.
            when (cycle.code) {
                81 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                82 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                // Peck drilling: G83 retracts to R between pecks, G73 only backs off slightly.
                73, 83 -> {
                    // +1 when the bottom lies at or above R in local z, else -1; every peck, clamp
                    // and retract below is signed by it.
                    val travelDirection = if (cycle.depth >= cycle.r) 1.0 else -1.0
                    // Peck must be set for G73/G83; a null peck throws here. The sign is dropped
                    // because direction comes from travelDirection.
                    val peckDepth = abs(cycle.peck!!)
                    var peckBottom = cycle.r

                    fun notAtBottom(value: Double): Boolean =
                        if (travelDirection > 0.0) value < cycle.depth else value > cycle.depth

                    while (notAtBottom(peckBottom)) {
                        // Each peck advances by peckDepth from the previous bottom and is clamped
                        // to depth, so the last peck lands exactly on it: with r=2, depth=-10 and
                        // peck 5 the bottoms are -3, -8, -10.
                        peckBottom = (
                            peckBottom + travelDirection * peckDepth
                            ).let { next ->
                                if (travelDirection > 0.0) min(next, cycle.depth) else max(next, cycle.depth)
                            }
                        emit(
                            target = MotionPlaneGeometry.Point3(
                                cycleX,
                                cycleY,
                                peckBottom
                            ),
                            rapid = false,
                            feed = cycle.feed
                        )
                        // No retract after the final peck; the move at the end of the branch lifts
                        // out of the hole.
                        if (notAtBottom(peckBottom)) {
                            if (cycle.code == 83) {
                                emit(
                                    target = cycle.rPoint(cycleX, cycleY),
                                    rapid = true
                                )
                                // G83 rapids back down to 2 units short of the previous bottom,
                                // never past R: bottom -3 with R 2 gives -1.
                                val retractedOpenPeck = (
                                    if (travelDirection > 0.0) {
                                        max(peckBottom - 2.0, cycle.r)
                                    } else {
                                        min(peckBottom + 2.0, cycle.r)
                                    }
                                    )
                                emit(
                                    target = MotionPlaneGeometry.Point3(
                                        cycleX,
                                        cycleY,
                                        retractedOpenPeck
                                    ),
                                    rapid = true
                                )
                            } else {
                                // G73 backs off 2 units, or the whole peck if that is smaller, so
                                // the retract never rises above the previous bottom.
                                val retractedPeck = peckBottom - travelDirection * min(
                                    2.0,
                                    peckDepth
                                )
                                emit(
                                    target = MotionPlaneGeometry.Point3(
                                        cycleX,
                                        cycleY,
                                        retractedPeck
                                    ),
                                    rapid = true
                                )
                            }
                        }
                    }
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                // Feeds out as well as in, so the return is not a rapid.
                84 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = false,
                        feed = cycle.feed
                    )
                }

                // Feeds out at cycle feed, unlike G81 and G86 which rapid out.
                85 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = false,
                        feed = cycle.feed
                    )
                }

                86 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                76 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    // G76 shifts X by the peck amount in the cycle frame at the bottom. The
                    // following lift keeps that shifted X, and only the last move brings the tool
                    // back over the hole centre.
                    emit(
                        target = MotionPlaneGeometry.Point3(
                            cycleX + abs(cycle.peck!!),
                            cycleY,
                            position.z
                        ),
                        rapid = true
                    )
                    emit(
                        target = MotionPlaneGeometry.Point3(
                            position.x,
                            position.y,
                            if (returnToInitialPlane) {
                                cycle.initialDrillingCoordinate
                            } else {
                                cycle.r
                            }
                        ),
                        rapid = true
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                else -> Unit
            }
        }

        // The final point in machine coordinates becomes the caller's modal position.
        return cycle.frame.toMachine(position)
    }

    private fun MillingCycleState.bottomPoint(
        x: Double,
        y: Double
    ): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(x, y, depth)

    private fun MillingCycleState.rPoint(x: Double, y: Double): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(x, y, r)

    /**
     * Retract height is the initial plane or R depending on the caller's return mode.
     */
    private fun MillingCycleState.returnPoint(
        x: Double,
        y: Double,
        returnToInitialPlane: Boolean
    ): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(
            x = x,
            y = y,
            z = if (returnToInitialPlane) initialDrillingCoordinate else r
        )

    /**
     * Every machine type other than TURNING maps to the milling system.
     */
    private fun cncSystem(controller: Controller, machineType: MachineType): CncSystem =
        when (controller) {
            Controller.FANUC -> {
                if (machineType == MachineType.TURNING) {
                    CncSystem.FANUC_TURNING
                } else {
                    CncSystem.FANUC_MILLING
                }
            }
            Controller.SIEMENS -> {
                if (machineType == MachineType.TURNING) {
                    CncSystem.SIEMENS_TURNING
                } else {
                    CncSystem.SIEMENS_MILLING
                }
            }
        }

    private fun centerFromIJK(
        position: MotionPlaneGeometry.Point3,
        i: Double,
        j: Double,
        k: Double,
        plane: MotionPlaneGeometry.Plane,
        machineType: MachineType
    ): MotionPlaneGeometry.Point3 =
        if (machineType == MachineType.TURNING &&
            plane == MotionPlaneGeometry.Plane.XZ
        ) {
            MotionPlaneGeometry.Point3(
                x = position.x + 2.0 * i,
                y = position.y + j,
                z = position.z + k
            )
        } else {
            MotionPlaneGeometry.centerFromIJK(position, i, j, k)
        }

    /**
     * Returns null when the address is absent. Empty operands are accepted, and the result is
     * narrowed to Float.
     */
    private fun expressionAddressValue(
        text: String,
        address: String,
        variables: Map<String, Double>,
        cncSystem: CncSystem,
        lineNumber: Int
    ): Float? {
        val expression = AddressExpressionScanner.find(
            text = text,
            address = address
        )?.value ?: return null
        return ExpressionEvaluator(
            variables = variables,
            cncSystem = cncSystem,
            allowEmptyOperands = true
        ).evaluate(
            input = expression,
            lineNumber = lineNumber
        ).toFloat()
    }

    /**
     * Uses the cached pattern for the address, otherwise builds one. The lookbehind keeps the
     * address from matching at the end of a longer name. Captures #n, Rn, an identifier or a
     * number.
     */
    private fun namedAddressMatch(text: String, address: String): MatchResult? =
        (assignedAddressPatterns[address.uppercase(Locale.ROOT)]
            ?: Regex(
                pattern = "(?<![A-Z_])$address\\s*=\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                option = RegexOption.IGNORE_CASE
            )).find(text)

    private fun namedAddressValue(
        text: String,
        address: String,
        variables: Map<String, Double>
    ): Float? {
        // A literal number wins; otherwise the token is looked up as an upper-case variable name,
        // and an unknown name gives null.
        val token = namedAddressMatch(text, address)?.groupValues?.get(1) ?: return null
        return token.toFloatOrNull()
            ?: variables[token.uppercase(Locale.ROOT)]?.toFloat()
    }

    private fun siemensIncrementalAxisValue(
        text: String,
        address: String,
        variables: Map<String, Double>
    ): Float? {
        // Matches only the ADDR=IC(...) form and returns the raw increment, not an absolute
        // position. #n tokens are not accepted here.
        val pattern = incrementalAddressPatterns[address.uppercase(Locale.ROOT)] ?: Regex(
            pattern = "(?<![A-Z_])$address\\s*=\\s*IC\\s*\\(\\s*(R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)\\s*\\)",
            option = RegexOption.IGNORE_CASE
        )
        val match = pattern.find(text) ?: return null
        val token = match.groupValues[1]
        return token.toFloatOrNull() ?: variables[token.uppercase(Locale.ROOT)]?.toFloat()
    }
}
