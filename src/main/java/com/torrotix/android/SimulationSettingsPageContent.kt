/*
 * Renders the body of the simulation settings screen as one scrollable column whose content
 * depends on the page passed to invoke. The class keeps no state of its own: it holds the shared
 * preferences, two callbacks, the current program and many state holders owned by the caller, and
 * hands subsets of them to section composables. Edits made inside a section therefore land in the
 * caller's holders and stay visible after switching pages. A null page shows general settings
 * followed by a reset section, and each listed page value shows one dedicated section inside
 * CncSettingsSection.
 */
package com.torrotix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.ui.CncSettingsSection

/**
 * Every MutableState and MutableFloatState is supplied from outside, so draft values persist
 * across page changes for as long as the caller keeps passing the same holders.
 */
internal class SimulationSettingsPageContent(
    private val preferences: AppPreferenceState,
    private val simulationSettingsPage: MutableState<SimulationSettingsPage?>,
    private val onSimulationShowAxesChanged: (Boolean) -> Unit,
    private val showRapidPath: MutableState<Boolean>,
    private val program: CncProgram?,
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
    /**
     * The operator modifier lets a caller run an instance like a composable function, as
     * content(scope, page).
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        page: SimulationSettingsPage?,
    ) {
        // Because verticalScroll comes before padding, the 18 dp bottom padding sits inside the
        // scrolled content and shows only at the end of the scroll; spacedBy separates the two
        // sections of the null page.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Exactly one branch runs per composition, so two sections appear when page is null
            // and one appears for any listed page.
            when (page) {
                // No page selected: overview followed by the reset section
                null -> {
                    // Besides the drafts, this section gets the page selector and the showing
                    // flags, so it can change which page or screen the caller displays, not only
                    // preference values.
                    CncSettingsSection {
                        GeneralSettings(
                            preferences = preferences,
                            simulationSettingsPage = simulationSettingsPage,
                            onSimulationShowAxesChanged = onSimulationShowAxesChanged,
                            showRapidPath = showRapidPath,
                            program = program,
                            applySimulationPresentationSettings = applySimulationPresentationSettings,
                            returnToSimulationSettingsAfterAxisMapping = returnToSimulationSettingsAfterAxisMapping,
                            showingSimulationSettings = showingSimulationSettings,
                            showingMillingAxisMapping = showingMillingAxisMapping,
                            showingCoordinateCompensation = showingCoordinateCompensation,
                            showingReferenceSettings = showingReferenceSettings,
                            rapidFeedDraft = rapidFeedDraft,
                            precisionDraftUsesAutomatic = precisionDraftUsesAutomatic,
                            axisSizeDraft = axisSizeDraft,
                            toolMarkerSizeDraft = toolMarkerSizeDraft,
                            measurementMarkerSizeDraft = measurementMarkerSizeDraft,
                            programFontSizeDraft = programFontSizeDraft,
                            hudFontSizeDraft = hudFontSizeDraft
                        )
                    }
                    CncSettingsSection {
                        // with makes the freshly built section the receiver of invoke; the
                        // confirmation flag lives in the caller, so a pending confirmation
                        // survives recomposition.
                        with(ResetSimulationSettingsSection(confirmingSimulationReset, preferences, didResetSimulationSettings)) { invoke() }
                    }
                }

                SimulationSettingsPage.SPEED -> CncSettingsSection {
                    // rapidFeedDraft is the same holder given to GeneralSettings, so text typed on
                    // either page shows on both.
                    RapidFeedSection(rapidFeedDraft, preferences).invoke()
                }

                SimulationSettingsPage.PRECISION -> CncSettingsSection {
                    // precisionDraftUsesAutomatic is shared with GeneralSettings, while
                    // precisionDraftStep reaches only this page.
                    PrecisionSettingsSection(precisionDraftUsesAutomatic, preferences, precisionDraftStep)
                }

                SimulationSettingsPage.MARKERS -> CncSettingsSection {
                    // These three size drafts are the holders GeneralSettings also receives, so
                    // slider changes appear there too.
                    SimulationScreenMarkerSizeSliders(preferences, axisSizeDraft, toolMarkerSizeDraft, measurementMarkerSizeDraft)
                }

                SimulationSettingsPage.PROGRAM_DISPLAY -> CncSettingsSection {
                    // Both font drafts are likewise shared with GeneralSettings.
                    SimulationScreenFontSizeSliders(preferences, programFontSizeDraft, hudFontSizeDraft)
                }

                SimulationSettingsPage.VIEW_COLORS -> CncSettingsSection {
                    // expandedSimulationColor is held by the caller, so the chosen row state
                    // remains when this page is left and reopened.
                    with(SimulationColorRows(preferences, expandedSimulationColor)) { Content() }
                }
            }
        }
    }
}
