/*
 * Maps each CncSystem to a fixed set of machine limits and feature flags through forSystem, which
 * builds a new configuration on every call from hard-coded values. Milling entries allow helical
 * interpolation and rigid tapping while turning entries disable both, and every entry supports
 * canned cycles.
 */
package com.torrotix.android.parser.contract

/**
 * System-specific behavior configuration.
 */
data class CncSystemConfiguration(
    val system: CncSystem,
    /** Maximum feed rate */
    val maxFeedRate: Double,
    /** Maximum spindle speed */
    val maxSpindleSpeed: Double,
    /** Maximum rapid traverse rate */
    val maxRapidRate: Double,
    /** Number of supported work coordinate systems */
    val coordinateSystems: Int,
    /** Macro variable range */
    val macroVariableRange: IntRange,
    /** Supports helical interpolation */
    val supportsHelicalInterpolation: Boolean,
    /** Supports rigid tapping */
    val supportsRigidTapping: Boolean,
    /** Supports canned cycles */
    val supportsCannedCycles: Boolean,
) {

    companion object {
        /**
         * Get system configuration for the specified CNC system.
         */
        fun forSystem(system: CncSystem): CncSystemConfiguration {
            // The when is an expression with no else branch, so the compiler demands a branch for
            // every CncSystem constant and a new constant will not build until it gets one here.
            return when (system) {
                // Both Fanuc entries share six coordinate systems and the 1..1000 macro range;
                // they differ only in their rate limits and in the two milling-only features.
                CncSystem.FANUC_MILLING -> CncSystemConfiguration(
                    system = system,
                    maxFeedRate = 15000.0,
                    maxSpindleSpeed = 12000.0,
                    maxRapidRate = 30000.0,
                    coordinateSystems = 6, // G54-G59
                    macroVariableRange = 1..1000,
                    supportsHelicalInterpolation = true,
                    supportsRigidTapping = true,
                    supportsCannedCycles = true,
                )

                CncSystem.FANUC_TURNING -> CncSystemConfiguration(
                    system = system,
                    maxFeedRate = 8000.0,
                    maxSpindleSpeed = 6000.0,
                    maxRapidRate = 24000.0,
                    coordinateSystems = 6, // G54-G59
                    macroVariableRange = 1..1000,
                    supportsHelicalInterpolation = false,
                    supportsRigidTapping = false,
                    supportsCannedCycles = true,
                )

                // Siemens entries use five coordinate systems and a 1..500 range, and every limit
                // exceeds its Fanuc counterpart, for example a 20000 feed limit against Fanuc
                // milling's 15000 and 40000 rapid against 30000.
                CncSystem.SIEMENS_MILLING -> CncSystemConfiguration(
                    system = system,
                    maxFeedRate = 20000.0,
                    maxSpindleSpeed = 15000.0,
                    maxRapidRate = 40000.0,
                    coordinateSystems = 5,
                    macroVariableRange = 1..500, // R parameters
                    supportsHelicalInterpolation = true,
                    supportsRigidTapping = true,
                    supportsCannedCycles = true,
                )

                // As with Fanuc turning, helical interpolation and rigid tapping are off, matching
                // the two constants for which CncSystem.isTurning is true.
                CncSystem.SIEMENS_TURNING -> CncSystemConfiguration(
                    system = system,
                    maxFeedRate = 10000.0,
                    maxSpindleSpeed = 7000.0,
                    maxRapidRate = 30000.0,
                    coordinateSystems = 5,
                    macroVariableRange = 1..500,
                    supportsHelicalInterpolation = false,
                    supportsRigidTapping = false,
                    supportsCannedCycles = true,
                )
            }
        }
    }
}
