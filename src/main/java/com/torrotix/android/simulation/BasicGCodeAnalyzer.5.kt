package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.common.maskQuotedCode
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.InstructionLibrary
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2

object BasicGCodeAnalyzer {
    private val word = Regex("""(?<![A-Z])([XYZUVWIJKRFSQP])\s*=?\s*([-+]?\d*\.?\d+)""")
    private val executablePrefixPattern = Regex(
        """^\s*(?:N\d+\s*)?(?:[A-Z_][A-Z0-9_]*:\s*)?""",
        RegexOption.IGNORE_CASE,
    )
    private val gCodePattern = Regex("""G\s*(\d+(?:\.\d+)?)""")
    private val resolvedAssignmentPattern = Regex("""^(?:#\d+|R\d+|[A-Z_][A-Z0-9_]*)\s*=""")
    private val resolvedCannedCyclePattern = Regex("""\bG\s*0*(7[3-6]|8[1-6])\b""")
    private val resolvedSiemensCyclePattern = Regex("""\b(CYCLE\d+|MCALL|HOLES[12])\b""")
    private val resolvedControlFlowPattern =
        Regex("""^(?:IF|WHILE|END|FOR|REPEAT|UNTIL|LOOP|GOTO|CALL|RET)\b""")

    private val executableProgramNamePattern = Regex("""^O\d+\b""", RegexOption.IGNORE_CASE)
    private val executableAssignmentPattern =
        Regex("""^(?:#\d+|R\d+|[A-Z_][A-Z0-9_]*)\s*=""", RegexOption.IGNORE_CASE)
    private val executableCodePattern =
        Regex("""\b(?:G|M|F|S|T)\s*=?\s*[-+]?\d""", RegexOption.IGNORE_CASE)
    private val cornerCommaPattern =
        Regex(""",\s*([CR])\s*([-+]?(?:\d*\.?\d+|#\d+|R\d+))\s*$""", RegexOption.IGNORE_CASE)
    private val cornerNamedPattern = Regex(
        """\b(CHR|CHF|RNDM|RND)\s*=\s*([-+]?(?:\d*\.?\d+|R\d+|[A-Z_][A-Z0-9_]*))\s*$""",
        RegexOption.IGNORE_CASE,
    )

    private enum class CornerKind {
        CHAMFER_LEG,
        CHAMFER_FACE,
        ROUND,
    }

    private fun appendResolvedTrace(
        instructions: MutableList<ResolvedInstruction>,
        trace: MutableList<LoweringTraceEntry>,
        instruction: ResolvedInstruction,
        basicMotions: List<ResolvedBasicMotion>,
    ) {
        instructions.add(instruction)
        trace.add(LoweringTraceEntry(instruction, basicMotions = basicMotions))
    }

    private fun resolvedInstructionKind(resolvedText: String): Pair<ResolvedInstructionKind, String?> {
        val text = resolvedText.trim().uppercase(Locale.ROOT)
        // Assignments are tested first, so a line such as "R1=..." counts as an assignment
        // whatever codes follow the equals sign.
        if (resolvedAssignmentPattern.containsMatchIn(text)) {
            return ResolvedInstructionKind.MACRO_ASSIGN to text.substringBefore('=').trim()
        }
        // Cycles are checked before motion, so "G81 X10 Y10" is classed as CYCLE even though it
        // programs axes. Leading zeros are dropped, so G081 is reported as "G81".
        val canned = resolvedCannedCyclePattern.find(text)
        if (canned != null) return ResolvedInstructionKind.CYCLE to "G${canned.groupValues[1]}"
        val siemensCycle = resolvedSiemensCyclePattern.find(text)
        if (siemensCycle != null) return ResolvedInstructionKind.CYCLE to siemensCycle.groupValues[1]
        if (explicitMotionKind(text) != null || hasProgrammedAxis(text)) {
            return ResolvedInstructionKind.MOTION to null
        }
        // Control flow is tested only after motion, so a line that also moves is classed as
        // MOTION.
        if (resolvedControlFlowPattern.containsMatchIn(text)) return ResolvedInstructionKind.CONTROL to null
        return ResolvedInstructionKind.MODAL_CHANGE to null
    }

    private fun explicitMotionKind(resolvedText: String): ResolvedStepKind? {
        // Quoted text is masked so codes inside strings are ignored. Values compare numerically,
        // so G00 and G0 both map to RAPID, while G2.1 matches none of the four.
        val code = gCodePattern.findAll(maskQuotedCode(resolvedText).uppercase(Locale.ROOT))
            .map { it.groupValues[1].toDouble() }
            .firstOrNull { it == 0.0 || it == 1.0 || it == 2.0 || it == 3.0 }
            ?: return null
        return when (code) {
            0.0 -> ResolvedStepKind.RAPID
            1.0 -> ResolvedStepKind.LINEAR
            2.0, 3.0 -> ResolvedStepKind.ARC
            else -> null
        }
    }

    private fun hasProgrammedAxis(resolvedText: String): Boolean = CommonWordParser().parseWords(resolvedText).any { word ->
        val address = word.kind as? CommonWordParser.Kind.Address ?: return@any false
        address.letter in setOf("X", "Y", "Z", "U", "V", "W") && !address.value.isNullOrEmpty()
    }

    // Coordinate shifts, rotations and mirroring, depending on the control dialect.
    private fun isResolvedFrameChange(resolvedText: String, system: CncSystem): Boolean =
        InstructionLibrary.recognizeWords(
            executablePrefixPattern.replace(maskQuotedCode(resolvedText), ""),
            system,
        ).any { recognition ->
            when ((recognition as? InstructionLibrary.Recognition.Known)?.definition?.code) {
                "G52", "G50.1", "G51.1" -> !system.isSiemens
                "G68" -> !system.isSiemens && !system.isTurning
                "MIRROR", "AMIRROR", "ROT", "AROT", "TRANS", "ATRANS" -> system.isSiemens
                else -> false
            }
        }

    private fun isResolvedStateChange(resolvedText: String): Boolean {
        val text = resolvedText.trim()
        // A program name line such as "O100" never counts as a state change, even if it carries
        // other words.
        if (text.isBlank() || executableProgramNamePattern.containsMatchIn(text)) return false
        return executableAssignmentPattern.containsMatchIn(text) ||
            executableCodePattern.containsMatchIn(text)
    }

    private fun explicitCornerTransition(
        text: String,
        controller: Controller,
        variables: Map<String, Double>,
        inputUnitScale: Double,
        plane: MotionPlaneGeometry.Plane,
    ): Pair<CornerTransition?, Double?> {
        // FANUC writes corners as a trailing ",C" or ",R". Other controllers use CHR, CHF, RND or
        // RNDM at the end of the line.
        val match = if (controller == Controller.FANUC) {
            cornerCommaPattern.find(text)
        } else {
            cornerNamedPattern.find(text)
        } ?: return null to null
        val kind = match.groupValues[1].uppercase(Locale.ROOT)
        val tokenText = match.groupValues[2]
        // A literal number is used when it parses. Otherwise the token is looked up upper-cased in
        // the variables. An unresolved name yields no transition.
        val value = tokenText.toDoubleOrNull()
            ?: variables[tokenText.uppercase(Locale.ROOT)]
        value ?: return null to null
        // For example, 0.5 with a scale of 25.4 gives 12.7.
        val scaledValue = value * inputUnitScale
        // RNDM puts its value in the second element, including zero or negative values, and builds
        // a corner only when it is positive. Other kinds never fill the second element, and
        // non-positive sizes are rejected later.
        if (kind == "RNDM") {
            val corner = CornerTransition(CornerKind.ROUND, scaledValue, plane)
            return (if (scaledValue > 0.0) corner else null) to scaledValue
        }
        val cornerKind = when (kind) {
            "C", "CHR" -> CornerKind.CHAMFER_LEG
            "CHF" -> CornerKind.CHAMFER_FACE
            else -> CornerKind.ROUND
        }
        return CornerTransition(cornerKind, scaledValue, plane) to null
    }

    private fun applyCornerTransitions(
        source: List<PathPoint>,
        transitions: Map<Int, CornerTransition>,
    ): Pair<List<PathPoint>, List<Diagnostic>> {
        // Fewer than three points leave no interior corner.
        if (transitions.isEmpty() || source.size < 3) return source to emptyList()
        val points = source.toMutableList()
        val diagnostics = mutableListOf<Diagnostic>()
        var index = 1
        // Only interior points can be corners, so the first and last points are never examined.
        while (index < points.lastIndex) {
            val point = points[index]
            val transition = transitions[point.sourceLine]
            val next = points[index + 1]
            // When the next point shares this source line, this point is a sample inside a block
            // rather than the block's end, so no corner belongs here.
            if (transition == null || next.sourceLine == point.sourceLine) {
                index++
                continue
            }
            if (point.rapid || next.rapid) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner chamfer or rounding supports only continuous G01/G02/G03 contour moves.",
                    ),
                )
                index++
                continue
            }
            if (transition.value <= 0.0) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner chamfer or rounding value must be positive.",
                    ),
                )
                index++
                continue
            }
            var start = index
            // Walk back to the first sample of this block. The point before it ends the previous
            // block and is the entry of the first contour.
            while (start > 0 && points[start - 1].sourceLine == point.sourceLine) start--
            val entry = points.getOrNull(start - 1) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition is missing the preceding contour start.",
                    ),
                )
                index++
                continue
            }
            var exit = index + 1
            // Extend to the last sample of the following block, so the whole second contour is
            // replaced.
            while (exit + 1 < points.size && points[exit + 1].sourceLine == next.sourceLine) exit++
            val exitPoint = points[exit]
            val original1 = cornerCurve(entry, point, transition.plane) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner arc is missing compatible center or plane geometry.",
                    ),
                )
                // Skipping to the end of the second block lets a corner on that block's own end
                // still be processed.
                index = exit
                continue
            }
            // The arc data for the second contour comes from the first sample of the next block,
            // since the exit point alone need not carry it.
            val original2 = cornerCurve(point, exitPoint, transition.plane, next) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner arc is missing compatible center or plane geometry.",
                    ),
                )
                index = exit
                continue
            }
            val segments = listOf(entry, point, exitPoint)
            val offAxisValues = segments.map {
                MotionPlaneGeometry.offAxisValue(it.toPoint3(), transition.plane)
            }
            // All three points must share the plane-normal coordinate within 1e-6. The replacement
            // is sampled at the corner point's value, so any difference would be lost.
            if ((offAxisValues.maxOrNull() ?: 0.0) - (offAxisValues.minOrNull() ?: 0.0) > 1e-6) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition does not support a helical or cross-plane junction.",
                    ),
                )
                index = exit
                continue
            }
            if (cornerCurveLength(original1) <= 1e-8 || cornerCurveLength(original2) <= 1e-8) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition has a zero-length adjacent contour.",
                    ),
                )
                index = exit
                continue
            }
            val corner = resolveCorner(transition, original1, original2) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner size is incompatible with the available adjacent contour geometry.",
                    ),
                )
                index = exit
                continue
            }
            val trimmedA = cornerCurveWithEnd(original1, corner.first)
            val trimmedB = cornerCurveWithStart(original2, corner.second)
            // A corner with a center becomes an arc between the trimmed ends. Without one it
            // becomes a straight chamfer.
            val bridge = corner.center?.let {
                CornerCurve.Arc(
                    corner.first,
                    corner.second,
                    it,
                    corner.clockwise,
                )
            } ?: CornerCurve.Line(corner.first, corner.second)
            val replacement = buildList {
                addAll(
                    sampleCornerCurve(
                        trimmedA,
                        point,
                        transition.plane,
                        offAxisValues[1],
                    ),
                )
                addAll(sampleCornerCurve(bridge, point, transition.plane, offAxisValues[1]))
                addAll(
                    sampleCornerCurve(
                        trimmedB,
                        exitPoint,
                        transition.plane,
                        offAxisValues[1],
                    ),
                )
            }
            val replaceStart = start
            // Entry is kept. Everything from this block's first sample through the exit point is
            // swapped for the trimmed and bridged samples.
            points.subList(replaceStart, exit + 1).clear()
            points.addAll(replaceStart, replacement)
            // Resume at the last inserted point, so the next block boundary is checked against the
            // rebuilt path.
            index = replaceStart + replacement.size - 1
        }
        return points to diagnostics
    }

    private fun PathPoint.toPoint3() =
        MotionPlaneGeometry.Point3(x, y, z)

    private fun cornerVector(point: PathPoint, plane: MotionPlaneGeometry.Plane): CornerVector {
        val local = MotionPlaneGeometry.planeCoordinates(point.toPoint3(), plane)
        return CornerVector(local.u, local.v)
    }

    private fun cornerCurve(
        start: PathPoint,
        end: PathPoint,
        plane: MotionPlaneGeometry.Plane,
        descriptor: PathPoint = end,
    ): CornerCurve? {
        val local1 = cornerVector(start, plane)
        val local2 = cornerVector(end, plane)
        if (descriptor.motionKind != PathMotionKind.ARC) return CornerCurve.Line(local1, local2)
        // An arc in a different plane cannot be trimmed in this plane's coordinates.
        if (descriptor.arcPlane != plane) return null
        // The center is wrapped as a PathPoint only to reuse the plane projection. A missing
        // center coordinate yields null.
        val center = PathPoint(
            descriptor.arcCenterX?.toFloat() ?: return null,
            descriptor.arcCenterY?.toFloat() ?: return null,
            false,
            descriptor.arcCenterZ?.toFloat() ?: return null,
        )
        return CornerCurve.Arc(
            local1,
            local2,
            cornerVector(center, plane),
            descriptor.arcClockwise,
        )
    }

    private fun directedSweep(
        start: CornerVector,
        end: CornerVector,
        center: CornerVector,
        clockwise: Boolean,
    ): Double {
        // atan2 differences fall in (-2π, 2π); these shifts force the sign to match the direction.
        // Example: start at angle 0 and end at π/2 gives π/2, so clockwise becomes -3π/2. Equal
        // start and end angles give a full turn of ±2π, never zero.
        var sweep = atan2(end.v - center.v, end.u - center.u) -
            atan2(start.v - center.v, start.u - center.u)
        if (clockwise && sweep >= 0.0) sweep -= 2.0 * PI
        if (!clockwise && sweep <= 0.0) sweep += 2.0 * PI
        return sweep
    }

}
