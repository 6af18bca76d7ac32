/*
 * Maps an axis onto a cartesian target with a sign and optional alias.
 */
package com.torrotix.android.simulation

import java.util.Locale

data class MillingAxisMappingEntry(
    val target: MillingCartesianAxis,
    val direction: Int = 1,
    val alias: String = ""
) {
    /**
     * Any negative direction becomes -1, and zero or positive becomes 1.
     */
    fun normalized(): MillingAxisMappingEntry = copy(
        direction = if (direction < 0) -1 else 1,
        alias = alias.trim().uppercase(Locale.ROOT).take(8)
    )
}
