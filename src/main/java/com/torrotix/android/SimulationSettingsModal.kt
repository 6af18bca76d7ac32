/*
 * Hosts the simulation settings inside a full-screen modal and decides what a dismiss does based
 * on the current settings page. The class holds the caller's state holders and callbacks and
 * passes every one of them unchanged to SimulationSurfaceContent. Edits that content makes to
 * drafts, the page or the visibility flags therefore land in the caller's state. Only
 * simulationSettingsPage is read here, to route the dismiss action.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncProgram
import com.torrotix.android.ui.CncFullScreenModal

/**
 * Every MutableState and MutableFloatState is owned by the caller and passed by reference. Values
 * therefore survive this object being recreated, and changes written through them are seen by
 * whoever created them.
 */
internal class SimulationSettingsModal(
    private val simulationSettingsPage: MutableState<SimulationSettingsPage?>,
    private val closeSimulationSettings: () -> Unit,
    private val returnToSimulationSettingsRoot: () -> Unit,
    private val preferences: AppPreferenceState,
    private val saveSimulationPrecisionAndDismiss: () -> Unit,
    private val onSimulationShowAxesChanged: (Boolean) -> Unit,
    private val showRapidPath: MutableState<Boolean>,
    private val program: CncProgram,
    private val applySimulationPresentationSettings: () -> Unit,
    private val returnToSimulationSettingsAfterAxisMapping: MutableState<Boolean>,
    private val showingSimulationSettings: MutableState<Boolean>,
    private val showingMillingAxisMapping: MutableState<Boolean>,
    private val showingCoordinateCompensation: MutableState<Boolean>,
    private val showingReferenceSettings: MutableState<Boolean>,
    private val rapidFeedDraft: MutableState<String>,
    private val precisionDraftUsesAutomatic: MutableState<Boolean>,
    private val axisSizeDraft: MutableFloatState,
    private val toolMarkerSizeDraft: MutableFloatState,
    private val measurementMarkerSizeDraft: MutableFloatState,
    private val programFontSizeDraft: MutableFloatState,
    private val hudFontSizeDraft: MutableFloatState,
    private val confirmingSimulationReset: MutableState<Boolean>,
    private val didResetSimulationSettings: MutableState<Boolean>,
    private val precisionDraftStep: MutableFloatState,
    private val expandedSimulationColor: MutableState<SimulationColorRole?>,
) {
    @Composable
    operator fun invoke() {
        // On the root page dismissing closes the settings; on a sub-page it goes back to the root page.
        val onDismiss = remember<() -> Unit>(simulationSettingsPage, closeSimulationSettings, returnToSimulationSettingsRoot) {
            {
                when {
                    // The page is read when dismiss fires, not when the lambda was built, so the
                    // current page decides. For example, null closes the settings, while any
                    // non-null page goes back to the root.
                    simulationSettingsPage.value == null -> {
                        closeSimulationSettings()
                    }
                    else -> {
                        returnToSimulationSettingsRoot()
                    }
                }
            }
        }
        // The routed dismiss is handed to the modal in place of closeSimulationSettings. A dismiss
        // from a sub-page therefore does not close the whole settings.
        CncFullScreenModal(onDismiss) {
            // The content is rebuilt on each recomposition. Its arguments are positional and in a
            // different order than this class's, so they must follow SimulationSurfaceContent's
            // parameter order.
            SimulationSurfaceContent(preferences, simulationSettingsPage, returnToSimulationSettingsRoot, closeSimulationSettings, saveSimulationPrecisionAndDismiss, onSimulationShowAxesChanged, showRapidPath, program, applySimulationPresentationSettings, returnToSimulationSettingsAfterAxisMapping, showingSimulationSettings, showingMillingAxisMapping, showingCoordinateCompensation, showingReferenceSettings, rapidFeedDraft, precisionDraftUsesAutomatic, axisSizeDraft, toolMarkerSizeDraft, measurementMarkerSizeDraft, programFontSizeDraft, hudFontSizeDraft, confirmingSimulationReset, didResetSimulationSettings, precisionDraftStep, expandedSimulationColor)
        }
    }
}
