/*
 * Supplies point-count caps and target on-screen spacing for path rendering, both chosen from the
 * display mode.
 */
package com.torrotix.android.simulation

internal object SimulationPathRenderingPolicy {
    private const val ROUGH_MAXIMUM_RENDERED_POINT_COUNT = 5_000
    private const val ROUGH_TARGET_SCREEN_SPACING_PIXELS = 2.0f
    private const val PRECISE_TARGET_SCREEN_SPACING_PIXELS = 0.5f

    fun maximumRenderedPointCount(
        customArcStepLengthMm: Double?,
        displayMode: SimulationPathDisplayMode = SimulationPathDisplayMode.PRECISE,
    ): Int {
        // Rough mode ignores the arc step and always caps at 5,000 points.
        if (displayMode == SimulationPathDisplayMode.ROUGH) return ROUGH_MAXIMUM_RENDERED_POINT_COUNT
        // Finer custom arc steps allow more points: 0.2 mm gives 40,000; 0.1 mm or less, zero and
        // negatives included, gives 80,000; no step or above 0.25 mm gives 20,000.
        return when {
            customArcStepLengthMm == null -> 20_000
            customArcStepLengthMm <= 0.10 -> 80_000
            customArcStepLengthMm <= 0.25 -> 40_000
            else -> 20_000
        }
    }

    fun targetScreenSpacingPixels(displayMode: SimulationPathDisplayMode): Float =
        if (displayMode == SimulationPathDisplayMode.ROUGH) {
            ROUGH_TARGET_SCREEN_SPACING_PIXELS
        } else {
            PRECISE_TARGET_SCREEN_SPACING_PIXELS
        }
}
