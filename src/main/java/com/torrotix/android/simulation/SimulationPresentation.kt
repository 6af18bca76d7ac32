/*
 * Formats simulation data for display. It sorts diagnostics by level, supplies variable values
 * (empty when there is no result), and picks projection and preset labels in English or Chinese.
 * It also renders coordinate, spindle and feed numbers as fixed-width text, using zero for null or
 * non-finite input.
 */
package com.torrotix.android.simulation

import java.util.Locale
import kotlin.math.roundToInt

object SimulationPresentation {
    /**
     * sortedBy is stable, so diagnostics with the same level keep their input order; levels are
     * ordered by their enum declaration order.
     */
    fun orderedDiagnostics(diagnostics: List<Diagnostic>): List<Diagnostic> =
        diagnostics.sortedBy { it.level.ordinal }

    fun variablePanelValues(result: AnalysisResult?): Map<String, Double> =
        result?.finalVariables ?: emptyMap()

    fun projectionLabel(projection: PathProjection, cameraIsCustom: Boolean, english: Boolean): String = when {
        cameraIsCustom -> if (english) "Custom" else "自定义"
        projection == PathProjection.THREE_D -> if (english) "ISO" else "等轴"
        else -> projection.name
    }

    fun presetLabel(projection: PathProjection, english: Boolean): String = when (projection) {
        PathProjection.XY -> "XY(G17)"
        PathProjection.XZ -> "XZ(G18)"
        PathProjection.YZ -> "YZ(G19)"
        PathProjection.THREE_D -> if (english) "ISO" else "等轴"
    }

    fun coordinate(value: Number?): String {
        val number = value?.toDouble()?.takeIf(Double::isFinite) ?: 0.0
        // The zero-padded width of 8 includes the decimal point; for example, -12.5 becomes
        // "0012.500" here and "-0012.500" after the sign is added.
        val body = String.format(Locale.US, "%08.3f", kotlin.math.abs(number))
        // A space stands in for the sign of non-negative values, so positive and negative strings
        // have the same width.
        return (if (number < 0.0) "-" else " ") + body
    }

    fun spindle(value: Number?): String {
        val number = value?.toDouble()?.takeIf(Double::isFinite) ?: 0.0
        val body = String.format(Locale.US, "%04.0f", kotlin.math.abs(number))
        return (if (number < 0.0) "-" else " ") + body
    }

    fun feed(value: Number?): String {
        val number = value?.toDouble()?.takeIf(Double::isFinite) ?: 0.0
        // Rounds, then clamps to 0..99999 so the result is always five digits; for example, 123.6
        // gives "00124" and any negative value gives "00000".
        return number.roundToInt().coerceIn(0, 99999).toString().padStart(5, '0')
    }
}
