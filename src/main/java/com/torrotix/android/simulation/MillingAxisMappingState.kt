/*
 * Holds a global axis mapping profile, a flag for whether one is stored, and per-program
 * overrides. It resolves the profile in force for a program: a valid normalized override first,
 * then a valid normalized global, else Standard.
 */
package com.torrotix.android.simulation

data class MillingAxisMappingState(
    val global: MillingAxisMappingProfile = MillingAxisMappingProfile.Standard,
    val hasStoredGlobal: Boolean = false,
    val programOverrides: Map<String, MillingAxisMappingProfile> = emptyMap(),
) {
    fun effectiveProfile(programId: String): MillingAxisMappingProfile {
        programOverrides[programId]
            ?.normalized()
            ?.takeIf { it.validationMessages().isEmpty() }
            ?.let { return it }

        val globalProfile = global.normalized()
        return if (globalProfile.validationMessages().isEmpty()) {
            globalProfile
        } else {
            MillingAxisMappingProfile.Standard
        }
    }
}
