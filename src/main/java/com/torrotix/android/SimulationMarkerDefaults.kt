package com.torrotix.android

object SimulationMarkerDefaults {
    const val toolPointSize = 10
    const val measurementPointSize = 10
    const val axisSize = 120
    /**
     * This is two thirds as a float, so 0.6666667f times 9 gives about 6.
     */
    const val pointVisualScale = 0.6666667f
    val toolPointRange = 2..18
    val measurementPointRange = 2..18
    val axisRange = 60..180

    /** Maps the legacy sizes 10 and 20 to the default; other values are clamped to the tool point range. */
    fun migratedLegacyPointSize(value: Int): Int = when (value) {
        // 10 is already the default, so only 20 changes here; 25 clamps to 18, and 1 clamps to 2.
        10, 20 -> toolPointSize
        else -> value.coerceIn(toolPointRange)
    }

    /** Maps the previous default of 5 to the current default; other values are clamped to the tool point range. */
    fun migratedPreviousToolPointSize(value: Int): Int =
        if (value == 5) toolPointSize else value.coerceIn(toolPointRange)

    /** Maps the previous axis size of 100 to the current default. */
    fun migratedAxisSize(value: Int): Int = if (value == 100) axisSize else value
}
