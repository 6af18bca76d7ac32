/*
 * Holds the global mapping profile and per-program overrides as an observable StateFlow backed by
 * SharedPreferences. State is loaded once at construction. Each save or clear first replaces the
 * in-memory state, then rewrites all three stored keys. Profiles are normalized before storage,
 * and any profile that fails validation is dropped without changing state or persisting.
 */
package com.torrotix.android.simulation

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MillingAxisMappingRepository(context: Context) {
    private val preferences = context.getSharedPreferences("milling_axis_mapping_v1", Context.MODE_PRIVATE)
    /**
     * load() runs during construction and reads preferences, so preferences must be declared above
     * this line.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<MillingAxisMappingState> = _state

    fun saveGlobal(profile: MillingAxisMappingProfile) {
        val normalized = profile.normalized()
        // An invalid profile is silently ignored and the caller gets no signal.
        if (normalized.validationMessages().isNotEmpty()) return
        // hasStoredGlobal marks that a global profile was explicitly saved, as opposed to the
        // Standard fallback.
        _state.value = _state.value.copy(global = normalized, hasStoredGlobal = true)
        persist()
    }

    fun saveProgram(programId: String, profile: MillingAxisMappingProfile) {
        val normalized = profile.normalized()
        if (normalized.validationMessages().isNotEmpty()) return
        // Adding a pair with an existing id replaces that program's override.
        _state.value = _state.value.copy(programOverrides = _state.value.programOverrides + (programId to normalized))
        persist()
    }

    fun clearProgram(programId: String) {
        // Removing an id that has no override leaves the map unchanged but still rewrites
        // preferences.
        _state.value = _state.value.copy(programOverrides = _state.value.programOverrides - programId)
        persist()
    }

    private fun persist() {
        val current = _state.value
        // The whole state is rewritten each time; apply() commits asynchronously.
        preferences.edit()
            .putString("global", MillingAxisMappingCodec.encodeProfile(current.global))
            .putBoolean("has_global", current.hasStoredGlobal)
            .putString("programs", MillingAxisMappingCodec.encodePrograms(current.programOverrides))
            .apply()
    }

    /**
     * With no stored global string the Standard profile is used, and a missing program list
     * decodes from an empty string.
     */
    private fun load(): MillingAxisMappingState = MillingAxisMappingState(
        global = preferences.getString("global", null)?.let(MillingAxisMappingCodec::decodeProfile)
            ?: MillingAxisMappingProfile.Standard,
        hasStoredGlobal = preferences.getBoolean("has_global", false),
        programOverrides = MillingAxisMappingCodec.decodePrograms(preferences.getString("programs", "").orEmpty())
    )
}
