/*
 * Holds one user-defined tool compensation record for a CNC system, with normalized() as the
 * cleanup step applied before use and storage.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.contract.CncSystem
import java.util.UUID
import kotlin.ranges.coerceIn

data class ToolCompensationEntry(
    val id: String = UUID.randomUUID().toString(),
    val system: CncSystem,
    val toolNumber: String = "",
    val code: String,
    val radius: Double,
    val length: Double,
    val tipDirection: Int = 9,
) {
    /**
     * Keeps only digits in both identifiers, e.g. "T 01a" becomes "01". It replaces NaN or
     * infinite radius and length with 0.0 and clamps tipDirection into 1..9.
     */
    fun normalized(): ToolCompensationEntry = copy(
        toolNumber = toolNumber.filter(Char::isDigit),
        code = code.filter(Char::isDigit),
        radius = radius.takeIf { it.isFinite() } ?: 0.0,
        length = length.takeIf { it.isFinite() } ?: 0.0,
        tipDirection = tipDirection.coerceIn(1, 9)
    )
}
