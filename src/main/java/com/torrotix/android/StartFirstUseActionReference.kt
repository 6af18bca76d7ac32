/*
 * Bundles a ProgramRepository, an editor draft and shared Compose state holders into one function
 * value. Each FirstUseAction is handed to startFirstUseAction together with all of them, so any
 * writes made through those holders reach every reader of the same state.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.torrotix.android.data.ProgramRepository

internal class StartFirstUseActionReference(
    private val repository: ProgramRepository,
    private val editorDraft: EditorDraftSnapshot,
    private val guidedProgramId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val interactiveGuideStep: MutableState<InteractiveGuideStep?>,
    private val screen: MutableState<Screen>,
    private val editorReturnScreen: MutableState<Screen>,
    private val simulationReturnScreen: MutableState<Screen>,
    private val simulationSessionId: MutableIntState,
    private val simulationCachedResult: MutableState<CachedSimulationAnalysis?>
) : (FirstUseAction) -> Unit {
    override fun invoke(action: FirstUseAction) {
        // Three arguments share the type MutableState<Screen>, so a swapped order would still
        // compile.
        startFirstUseAction(repository, editorDraft, guidedProgramId, selectedId, interactiveGuideStep, screen, editorReturnScreen, simulationReturnScreen, simulationSessionId, simulationCachedResult, action)
    }
}
