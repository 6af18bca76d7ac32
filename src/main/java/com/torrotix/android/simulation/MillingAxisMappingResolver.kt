/*
 * Applies a milling axis mapping profile to an analysis result. Alias assignments in the source
 * are first rewritten to standard axis words. Each line is then scanned for auxiliary axis words,
 * tracking G90/G91 to build running per-line axis values. Finally every point and arc center is
 * shifted by the U/V/W values projected onto Cartesian axes.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.common.UnsupportedMachineReferenceBlockPolicy

object MillingAxisMappingResolver {
    internal val linearAxes = setOf(MillingProgramAxis.U, MillingProgramAxis.V, MillingProgramAxis.W)
    /**
     * Matches an axis letter and number not preceded by a letter, digit or underscore, such as
     * "U-1.5" or "w.5".
     */
    private val auxiliaryWord = Regex("""(?<![A-Z0-9_])([ABCUVW])\s*([-+]?(?:\d+(?:\.\d*)?|\.\d+))""", RegexOption.IGNORE_CASE)
    /**
     * Matches G90 or G91 only when not followed by a digit or dot, so G901 and G90.1 are excluded.
     */
    private val distanceMode = Regex("""(?<![A-Z0-9.])G(90|91)(?![0-9.])""", RegexOption.IGNORE_CASE)

    fun apply(source: String, result: AnalysisResult, profile: MillingAxisMappingProfile): AnalysisResult {
        if (result.points.isEmpty()) return result
        val normalizedProfile = profile.normalized()
        // When the analysis already carries auxiliary axes, each point keeps its own values and
        // the source scan only adds to usedAxes.
        val previewAuxiliaryUnavailable = result.programmedMillingAuxiliaryAxes.isEmpty()
        val preparedSource = replaceExplicitAliases(source, normalizedProfile)
        // Every axis starts at 0.0 in absolute mode.
        val absolute = MillingProgramAxis.entries.associateWith { 0.0 }.toMutableMap()
        var absoluteMode = true
        val incrementalBeforeLine = linkedMapOf<Int, MillingAuxiliaryAxisState>()
        val usedAxes = result.programmedMillingAuxiliaryAxes.toMutableSet()
        preparedSource.lineSequence().forEachIndexed { index, line ->
            val tokenText = UnsupportedMachineReferenceBlockPolicy.sanitizedText(
                line.replace(Regex("""\([^)]*\)"""), " ").substringBefore(';')
            )
            // Mode words are applied before axis words on the same line: after U5, the line "G91
            // U2" leaves U at 7.
            distanceMode.findAll(tokenText).forEach { match -> absoluteMode = match.groupValues[1] == "90" }
            auxiliaryWord.findAll(tokenText).forEach { match ->
                val axis = MillingProgramAxis.valueOf(match.groupValues[1].uppercase())
                // Numbers that fail to parse are skipped and do not mark the axis as used.
                val value = match.groupValues[2].toDoubleOrNull() ?: return@forEach
                usedAxes += axis
                absolute[axis] = if (absoluteMode) value else absolute.getValue(axis) + value
            }
            // Keyed by 1-based line number, holding the values after this line's words are
            // applied, and matched later against point.sourceLine.
            incrementalBeforeLine[index + 1] = MillingAuxiliaryAxisState.from(absolute)
        }
        val transformed = result.points.map { point ->
            val auxiliary = if (!previewAuxiliaryUnavailable) {
                point.millingAuxiliaryAxes
            } else {
                // A point whose source line was not scanned gets an all-empty state.
                incrementalBeforeLine[point.sourceLine] ?: MillingAuxiliaryAxisState.EMPTY
            }
            val end = transform(normalizedProfile, point.x.toDouble(), point.y.toDouble(), point.z.toDouble(), auxiliary)
            // The arc center is shifted only when all three coordinates are present; otherwise the
            // point ends up with no center.
            val center = if (point.arcCenterX != null && point.arcCenterY != null && point.arcCenterZ != null) {
                transform(
                    normalizedProfile,
                    point.arcCenterX.toDouble(),
                    point.arcCenterY.toDouble(),
                    point.arcCenterZ.toDouble(),
                    auxiliary
                )
            } else {
                null
            }
            point.copy(
                x = end.first.toFloat(),
                y = end.second.toFloat(),
                z = end.third.toFloat(),
                arcCenterX = center?.first?.toFloat(),
                arcCenterY = center?.second?.toFloat(),
                arcCenterZ = center?.third?.toFloat(),
                millingAuxiliaryAxes = auxiliary
            )
        }
        // usedAxes merges the axes already reported in the result with any found in the source
        // scan.
        return result.copy(points = transformed, programmedMillingAuxiliaryAxes = usedAxes)
    }

    private fun transform(
        profile: MillingAxisMappingProfile,
        baseX: Double,
        baseY: Double,
        baseZ: Double,
        auxiliary: MillingAuxiliaryAxisState
    ): Triple<Double, Double, Double> {
        val offset = linearOffset(auxiliary, profile)
        return Triple(baseX + offset.x, baseY + offset.y, baseZ + offset.z)
    }

    /**
     * Adds each of U, V and W times its entry's direction to the entry's target. For example, U=2
     * (direction 1) and V=3 (direction -1), both targeting X, give x = 2 - 3 = -1.
     */
    internal fun linearOffset(
        auxiliary: MillingAuxiliaryAxisState,
        profile: MillingAxisMappingProfile
    ): MotionPlaneGeometry.Point3 {
        var x = 0.0
        var y = 0.0
        var z = 0.0
        linearAxes.forEach { axis ->
            val value = when (axis) {
                MillingProgramAxis.U -> auxiliary.u
                MillingProgramAxis.V -> auxiliary.v
                MillingProgramAxis.W -> auxiliary.w
                else -> 0.0
            }
            val entry = profile.entry(axis)
            val contribution = value * entry.direction
            when (entry.target) {
                MillingCartesianAxis.X -> x += contribution
                MillingCartesianAxis.Y -> y += contribution
                MillingCartesianAxis.Z -> z += contribution
            }
        }
        return MotionPlaneGeometry.Point3(x, y, z)
    }

    /**
     * Public entry that normalizes the profile before rewriting aliases.
     */
    fun normalizeAliases(source: String, profile: MillingAxisMappingProfile): String =
        replaceExplicitAliases(source, profile.normalized())

    // Rewrites "ALIAS = value" assignments to the standard axis word, longest aliases first.
    private fun replaceExplicitAliases(source: String, profile: MillingAxisMappingProfile): String {
        val replacements = MillingProgramAxis.entries.mapNotNull { axis ->
            profile.entry(axis).alias.takeIf(String::isNotEmpty)?.let { alias -> alias to axis.name }
        }.sortedByDescending { (alias) -> alias.length }
        // Matches case-insensitively and drops the "=" and spaces, so "SPIN = 10" becomes "U10"
        // when SPIN is U's alias, which auxiliaryWord can then read.
        return replacements.fold(source) { text, (alias, standard) ->
            text.replace(Regex("""(?i)(?<![A-Z0-9_])""" + Regex.escape(alias) + """\s*=\s*"""), standard)
        }
    }

    private fun MillingAuxiliaryAxisState.toMap(): Map<MillingProgramAxis, Double> = mapOf(
        MillingProgramAxis.A to a,
        MillingProgramAxis.B to b,
        MillingProgramAxis.C to c,
        MillingProgramAxis.U to u,
        MillingProgramAxis.V to v,
        MillingProgramAxis.W to w
    )
}
