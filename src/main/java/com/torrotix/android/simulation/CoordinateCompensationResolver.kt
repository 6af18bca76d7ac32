/*
 * Maps toolpath points from program coordinates into base coordinates. It finds which work-offset
 * slot is active at each point and applies that slot's frame: rotations first, then translation
 * plus fine offset. For Siemens, the program is run through ControlFlowExecutor, so $P_UIFR writes
 * update a working frame table in execution order. Each executed line records its slot and a frame
 * snapshot, and every point uses the latest record at or before its execution index. Other
 * controllers, and Siemens runs where execution throws, use a plain line-by-line scan against the
 * configured frames. programSnapshot reports the slots a program selects or writes, without
 * transforming anything.
 */
package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.execution.ControlFlowExecutor
import com.torrotix.android.parser.execution.ExpressionEvaluator
import java.util.TreeMap
import kotlin.math.cos
import kotlin.math.sin

object CoordinateCompensationResolver {
    /**
     * Slot 0 stands for the base system, shown as G500 on Siemens.
     */
    const val ROOT_SLOT = 0

    /**
     * Matches G500, G54–G59 and G505–G540. The code may not follow a letter, digit, underscore or
     * dot, and may not be followed by a digit or dot, so XG54 and G541 do not match. "G 55" yields
     * 55.
     */
    private val gCode = Regex("""(?<![A-Z0-9_.])G\s*(500|5[4-9]|5(?:0[5-9]|[1-3][0-9]|40))(?![0-9.])""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the slot expression, group 2 the optional axis, group 3 the optional TR/FI/RT
     * component and group 4 the right-hand side. An empty group 2 marks a whole-frame assignment.
     */
    private val siemensFrameWrite = Regex("^\\s*\\\$P_UIFR\\s*\\[\\s*([^,\\]]+)(?:\\s*,\\s*(?:([XYZ])\\s*,\\s*)?(TR|FI|RT))?\\s*]\\s*=\\s*(.+?)\\s*\$", RegexOption.IGNORE_CASE)
    /**
     * Finds component reads inside a right-hand side. Unlike a write, a read needs both axis and
     * component.
     */
    private val siemensFrameRead = Regex("\\\$P_UIFR\\s*\\[\\s*([^,\\]]+)\\s*,\\s*([XYZ])\\s*,\\s*(TR|FI|RT)\\s*]", RegexOption.IGNORE_CASE)
    /**
     * Removes parenthesized comments so a G54 written inside one is ignored.
     */
    private val commentGroup = Regex("\\([^)]*\\)")

    fun supportedSlots(controller: Controller): IntRange =
        if (controller == Controller.SIEMENS) 1..40 else 1..6

    /**
     * Siemens G56 gives 3 and G505 gives 5, but G58 gives null. For other controllers G59 gives 6
     * and G500 gives null.
     */
    fun frameSlot(code: Int, controller: Controller): Int? =
        if (controller == Controller.SIEMENS) {
            when (code) {
                500 -> 0
                in 54..57 -> code - 53
                in 505..540 -> code - 500
                else -> null
            }
        } else {
            if (code in 54..59) code - 53 else null
        }

    /**
     * A configured slot outside the controller's range falls back to root; for example slot 7 on a
     * non-Siemens controller becomes 0.
     */
    private fun initialSlot(configuration: ProgramCoordinateConfiguration, controller: Controller): Int {
        val slot = configuration.initialActiveSlot
        return if (slot == ROOT_SLOT || slot in supportedSlots(controller)) slot else ROOT_SLOT
    }

    /**
     * Inverse of frameSlot: on Siemens slot 3 is "G56" and slot 12 is "G512".
     */
    fun displayName(slot: Int, controller: Controller): String =
        if (controller == Controller.SIEMENS) {
            when (slot) {
                ROOT_SLOT -> "G500"
                in 1..4 -> "G${53 + slot}"
                in 5..40 -> "G${500 + slot}"
                else -> "#$slot"
            }
        } else if (slot == ROOT_SLOT) "Base Coordinate System" else if (slot in 1..6) "G${53 + slot}" else "#$slot"

    fun programSnapshot(source: String, controller: Controller, initialActiveSlot: Int): CoordinateProgramSnapshot {
        val supported = supportedSlots(controller)
        var active = initialActiveSlot.takeIf { it == ROOT_SLOT || it in supported } ?: ROOT_SLOT
        val activeSlots = linkedSetOf(active)
        val programmed = linkedSetOf<Int>()
        // Execution yields one boundary per executed line with the variable values at that point,
        // so looped lines appear repeatedly. If it throws, raw lines are scanned with no
        // variables.
        val parsedLines = runCatching {
            val system = if (controller == Controller.SIEMENS) CncSystem.SIEMENS_MILLING else CncSystem.FANUC_MILLING
            val lines = NcTextNormalizer().normalize(source, controller).associate { it.lineNumber to it.text }
            ControlFlowExecutor(system).execute(source).lineBoundaries.mapNotNull { boundary ->
                lines[boundary.lineNumber]?.let { Triple(it, boundary.variables, boundary.executionIndex) }
            }
        }.getOrElse {
            source.lineSequence().mapIndexed { index, line -> Triple(line, emptyMap<String, Double>(), index + 1) }.toList()
        }
        for ((line, variables, _) in parsedLines) {
            val noGroups = line.replace(commentGroup, " ").substringBefore(';')
            gCode.findAll(noGroups).forEach { match ->
                val code = match.groupValues[1].toInt()
                // With several codes on one line, the last match becomes the active slot.
                frameSlot(code, controller)?.let { slot ->
                    active = slot
                    activeSlots += slot
                }
            }
            if (controller == Controller.SIEMENS) {
                siemensFrameWrite.matchEntire(noGroups)?.let { match ->
                    val slot = evaluateSlot(match.groupValues[1], variables)
                    // Slot expressions are evaluated with that line's variables. Non-integer or
                    // out-of-range slots are not recorded.
                    if (slot != null && slot in supported) programmed += slot
                }
            }
        }
        return CoordinateProgramSnapshot(active, activeSlots, programmed)
    }

    fun apply(
        source: String,
        controller: Controller,
        result: AnalysisResult,
        configuration: ProgramCoordinateConfiguration,
    ): AnalysisResult = apply(source, controller, result, configuration, emptyMap())

    fun apply(
        source: String,
        controller: Controller,
        result: AnalysisResult,
        configuration: ProgramCoordinateConfiguration,
        subprogramSources: Map<String, String>,
    ): AnalysisResult {
        if (result.points.isEmpty()) return result
        val normalized = configuration.normalized()
        return if (controller == Controller.SIEMENS) {
            applySiemensProgramFrames(source, result, normalized, subprogramSources)
        } else {
            applyStaticBySourceLine(source, controller, result, normalized)
        }
    }

    private fun applySiemensProgramFrames(
        source: String,
        result: AnalysisResult,
        configuration: ProgramCoordinateConfiguration,
        subprogramSources: Map<String, String>,
    ): AnalysisResult {
        // Line text keyed by line number, so each boundary can find the text it executed.
        val lines = NcTextNormalizer().normalize(source, Controller.SIEMENS).associate { it.lineNumber to it.text }
        val executed = runCatching {
            ControlFlowExecutor(CncSystem.SIEMENS_MILLING).execute(source, subprogramSources = subprogramSources)
        }.getOrNull() ?: return applyStaticBySourceLine(source, Controller.SIEMENS, result, configuration)

        // Works on a copy so writes made by the program never change the configuration.
        val frames = configuration.frames.toMutableMap()
        var activeSlot = initialSlot(configuration, Controller.SIEMENS)
        // associate walks boundaries in order, so frame writes and slot changes build up step by
        // step. Each entry stores frames.toMap(), a snapshot that later writes cannot alter. If
        // two boundaries share an execution index, the later one wins.
        val boundarySlots = TreeMap(executed.lineBoundaries.associate { boundary ->
            val line = lines[boundary.lineNumber].orEmpty()
            siemensFrameWrite.matchEntire(line)?.let { match ->
                applySiemensFrameWrite(match, boundary.variables, frames)
            }
            gCode.findAll(line).forEach { match ->
                frameSlot(match.groupValues[1].toInt(), Controller.SIEMENS)?.let { activeSlot = it }
            }
            boundary.executionIndex to (activeSlot to frames.toMap())
        })

        val transformed = result.points.map { point ->
            val entry = boundarySlots.floorEntry(point.executionIndex)?.value
            val slot = entry?.first ?: initialSlot(configuration, Controller.SIEMENS)
            // Prefers the snapshot frame, then the configured frame, then the identity frame.
            val frame = entry?.second?.get(slot) ?: configuration.frames[slot] ?: CoordinateFrame()
            point.transformed(frame)
        }
        return result.copy(points = transformed)
    }

    private fun applyStaticBySourceLine(
        source: String,
        controller: Controller,
        result: AnalysisResult,
        configuration: ProgramCoordinateConfiguration,
    ): AnalysisResult {
        // When every configured frame is the identity, or none are configured, points are returned
        // untouched.
        if (configuration.frames.values.all { it == CoordinateFrame() }) return result
        var slot = initialSlot(configuration, controller)
        // The slot carries forward from line to line. Keys are 1-based to match point.sourceLine.
        val slotByLine = source.lineSequence().withIndex().associate { (index, line) ->
            val noComments = line.replace(commentGroup, " ").substringBefore(';').substringBefore('(')
            gCode.findAll(noComments).forEach { match ->
                frameSlot(match.groupValues[1].toInt(), controller)?.let { slot = it }
            }
            index + 1 to slot
        }
        return result.copy(points = result.points.map { point ->
            val targetSlot = slotByLine[point.sourceLine] ?: initialSlot(configuration, controller)
            point.transformed(configuration.frames[targetSlot] ?: CoordinateFrame())
        })
    }

    private fun applySiemensFrameWrite(match: MatchResult, variables: Map<String, Double>, frames: MutableMap<Int, CoordinateFrame>) {
        // A slot expression that cannot be evaluated leaves the frames unchanged.
        val slot = evaluateSlot(match.groupValues[1], variables) ?: return
        if (slot !in 1..40) return
        val axis = match.groupValues[2].uppercase()
        val component = match.groupValues[3].uppercase()
        // A whole-frame assignment resets the slot to identity, whatever the right-hand side says.
        if (axis.isEmpty()) {
            frames[slot] = CoordinateFrame()
            return
        }
        // Each read is replaced by the current value of the referenced component. With slot 1 X TR
        // at 10, "$P_UIFR[1,X,TR]+5" becomes "10.0+5". A source slot that cannot be evaluated
        // reads as "0".
        val expression = siemensFrameRead.replace(match.groupValues[4]) { read ->
            val sourceSlot = evaluateSlot(read.groupValues[1], variables) ?: return@replace "0"
            frameComponent(frames[sourceSlot] ?: CoordinateFrame(), read.groupValues[2], read.groupValues[3]).toString()
        }
        // A right-hand side that fails to evaluate leaves the frame unchanged.
        val value = runCatching {
            ExpressionEvaluator(variables, CncSystem.SIEMENS_MILLING).evaluate(expression)
        }.getOrNull() ?: return
        frames[slot] = (frames[slot] ?: CoordinateFrame()).withComponent(axis, component, value)
    }

    private fun evaluateSlot(expression: String, variables: Map<String, Double>): Int? =
        runCatching {
            val value = ExpressionEvaluator(variables, CncSystem.SIEMENS_MILLING).evaluate(expression)
            // Only integral values count as slots: 3.0 gives 3 and 2.5 gives null.
            if (value == kotlin.math.floor(value)) value.toInt() else null
        }.getOrNull()

    /**
     * Axis and component are compared case-insensitively. An unknown pair reads as 0.0.
     */
    private fun frameComponent(frame: CoordinateFrame, axis: String, component: String): Double =
        when (component.uppercase() to axis.uppercase()) {
            "TR" to "X" -> frame.translationX
            "TR" to "Y" -> frame.translationY
            "TR" to "Z" -> frame.translationZ
            "FI" to "X" -> frame.fineX
            "FI" to "Y" -> frame.fineY
            "FI" to "Z" -> frame.fineZ
            "RT" to "X" -> frame.rotationX
            "RT" to "Y" -> frame.rotationY
            "RT" to "Z" -> frame.rotationZ
            else -> 0.0
        }

    /**
     * Compares case-sensitively, so it relies on applySiemensFrameWrite passing uppercased axis
     * and component. An unknown pair returns the frame unchanged.
     */
    private fun CoordinateFrame.withComponent(axis: String, component: String, value: Double): CoordinateFrame =
        when (component to axis) {
            "TR" to "X" -> copy(translationX = value)
            "TR" to "Y" -> copy(translationY = value)
            "TR" to "Z" -> copy(translationZ = value)
            "FI" to "X" -> copy(fineX = value)
            "FI" to "Y" -> copy(fineY = value)
            "FI" to "Z" -> copy(fineZ = value)
            "RT" to "X" -> copy(rotationX = value)
            "RT" to "Y" -> copy(rotationY = value)
            "RT" to "Z" -> copy(rotationZ = value)
            else -> this
        }

    /**
     * Coordinates go through Double for the math and back to Float.
     */
    private fun PathPoint.transformed(frame: CoordinateFrame): PathPoint {
        val point = apply(frame, x.toDouble(), y.toDouble(), z.toDouble())
        val centerX = arcCenterX
        val centerY = arcCenterY
        val centerZ = arcCenterZ
        // The arc center is transformed only when all three parts exist. Otherwise it is stored as
        // null.
        val center = if (centerX != null && centerY != null && centerZ != null) {
            apply(frame, centerX.toDouble(), centerY.toDouble(), centerZ.toDouble())
        } else null
        return copy(
            x = point.first.toFloat(),
            y = point.second.toFloat(),
            z = point.third.toFloat(),
            arcCenterX = center?.first?.toFloat(),
            arcCenterY = center?.second?.toFloat(),
            arcCenterZ = center?.third?.toFloat(),
        )
    }

    // Rotates about X, then Y, then Z, and finally adds translation and fine offset.
    private fun apply(frame: CoordinateFrame, sourceX: Double, sourceY: Double, sourceZ: Double): Triple<Double, Double, Double> {
        var x = sourceX
        var y = sourceY
        var z = sourceZ
        fun radians(value: Double) = Math.toRadians(value)
        // Angles are in degrees, and a zero angle skips its rotation.
        if (frame.rotationX != 0.0) {
            val c = cos(radians(frame.rotationX)); val s = sin(radians(frame.rotationX))
            // Both new values are computed before either is assigned, so each uses the old y and
            // z.
            val nextY = y * c - z * s; val nextZ = y * s + z * c; y = nextY; z = nextZ
        }
        if (frame.rotationY != 0.0) {
            val c = cos(radians(frame.rotationY)); val s = sin(radians(frame.rotationY))
            val nextX = x * c + z * s; val nextZ = -x * s + z * c; x = nextX; z = nextZ
        }
        if (frame.rotationZ != 0.0) {
            val c = cos(radians(frame.rotationZ)); val s = sin(radians(frame.rotationZ))
            // For example, rotationZ 90 maps (1, 0, 0) to about (0, 1, 0).
            val nextX = x * c - y * s; val nextY = x * s + y * c; x = nextX; y = nextY
        }
        // Translation and fine offset are added after rotating, so the offsets themselves are
        // never rotated.
        return Triple(x + frame.translationX + frame.fineX, y + frame.translationY + frame.fineY, z + frame.translationZ + frame.fineZ)
    }
}
