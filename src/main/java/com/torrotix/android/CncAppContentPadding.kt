/*
 * Fills the scaffold's content area with the current app screen and, above it, the safety
 * disclaimer and first-use guide when preferences call for them. Almost every parameter is a state
 * holder or repository owned by the caller. The function reads a few of them to choose overlays
 * and passes the rest on to ScreenPageHost and FirstUseGuide. Both receive the same holders, so a
 * write made through one of them is visible to the other and to the overlay checks on the next
 * recomposition. Order inside the Box matters: later children are drawn above earlier ones, so the
 * overlays sit on top of the page.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import com.torrotix.android.simulation.CoordinateCompensationRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.ToolCompensationEntry
import com.torrotix.android.simulation.ToolCompensationRepository
import com.torrotix.android.ui.CncColors

import kotlinx.coroutines.CoroutineScope

/**
 * Several parameters are renamed when passed on: appPreferenceState becomes preferenceState,
 * lockedFeature becomes lockedMembershipFeature, updateClient becomes androidReleaseUpdate,
 * isCheckingForUpdate becomes checkingForUpdate and manualReleaseCheckPending becomes
 * manualUpdateCheckPending. Keep both ends in step when adding or renaming one.
 */
@Composable
internal fun CncAppContent(
    padding: PaddingValues,
    appPreferenceState: State<AppPreferenceState>,
    appPreferences: AppPreferences,
    reviewingSafety: MutableState<Boolean>,
    screenStateHolder: SaveableStateHolder,
    libraryContent: @Composable (Boolean) -> Unit,
    selected: CncProgram?,
    screenState: MutableState<Screen>,
    auxiliaryReturnScreen: MutableState<Screen>,
    repository: ProgramRepository,
    guidedProgramId: MutableState<String?>,
    selectedId: MutableState<String?>,
    editorDraft: EditorDraftSnapshot,
    interactiveGuideStep: MutableState<InteractiveGuideStep?>,
    editorReturnScreen: MutableState<Screen>,
    simulationReturnScreen: MutableState<Screen>,
    simulationSessionId: MutableIntState,
    customInstructionRepository: CustomInstructionRepository,
    draftStorage: EditorDraftStorage,
    copiedSampleName: MutableState<String?>,
    pendingAfterSampleCopy: MutableState<Screen?>,
    membershipRepository: MembershipRepository,
    pendingEditorDestination: MutableState<Screen>,
    confirmEditorExit: MutableState<Boolean>,
    programs: State<List<CncProgram>>,
    libraryFolders: State<List<CncFolder>>,
    customInstructions: State<List<CustomInstructionDefinition>>,
    simulationCachedResult: MutableState<CachedSimulationAnalysis?>,
    lockedFeature: MutableState<MembershipProtectedFeature?>,
    toolCompensationRepository: ToolCompensationRepository,
    millingAxisMappingRepository: MillingAxisMappingRepository,
    coordinateCompensationRepository: CoordinateCompensationRepository,
    toolCompensations: State<List<ToolCompensationEntry>>,
    millingAxisMappingState: State<MillingAxisMappingState>,
    updateScope: CoroutineScope,
    updateClient: AndroidReleaseUpdate,
    isCheckingForUpdate: MutableState<Boolean>,
    manualReleaseCheckPending: MutableState<Boolean>,
    pendingAutomaticRelease: MutableState<AndroidRelease?>,
    updatePrompt: MutableState<AndroidUpdatePrompt?>,
    membershipEntitlement: MutableState<MembershipEntitlement>,
    requestedLibraryProgramId: MutableState<String?>,
) {
    // Padding comes before background in the modifier chain, so the canvas colour fills only the
    // inset region and not the area under the scaffold's bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(CncColors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        // The result of ScreenPageHost is called with the current screen. Because
        // screenState.value is read here during composition, changing the screen recomposes this
        // call with the new value.
        ScreenPageHost(
            screenStateHolder = screenStateHolder,
            libraryContent = libraryContent,
            selected = selected,
            screen = screenState,
            auxiliaryReturnScreen = auxiliaryReturnScreen,
            repository = repository,
            guidedProgramId = guidedProgramId,
            selectedId = selectedId,
            editorDraft = editorDraft,
            interactiveGuideStep = interactiveGuideStep,
            editorReturnScreen = editorReturnScreen,
            simulationReturnScreen = simulationReturnScreen,
            simulationSessionId = simulationSessionId,
            customInstructionRepository = customInstructionRepository,
            draftStorage = draftStorage,
            appPreferences = appPreferences,
            copiedSampleName = copiedSampleName,
            pendingAfterSampleCopy = pendingAfterSampleCopy,
            membershipRepository = membershipRepository,
            pendingEditorDestination = pendingEditorDestination,
            confirmEditorExit = confirmEditorExit,
            programs = programs,
            libraryFolders = libraryFolders,
            preferenceState = appPreferenceState,
            customInstructions = customInstructions,
            simulationCachedResult = simulationCachedResult,
            lockedMembershipFeature = lockedFeature,
            toolCompensationRepository = toolCompensationRepository,
            millingAxisMappingRepository = millingAxisMappingRepository,
            coordinateCompensationRepository = coordinateCompensationRepository,
            toolCompensations = toolCompensations,
            millingAxisMappingState = millingAxisMappingState,
            updateScope = updateScope,
            androidReleaseUpdate = updateClient,
            reviewingSafety = reviewingSafety,
            checkingForUpdate = isCheckingForUpdate,
            manualUpdateCheckPending = manualReleaseCheckPending,
            pendingAutomaticRelease = pendingAutomaticRelease,
            updatePrompt = updatePrompt,
            membershipEntitlement = membershipEntitlement,
            requestedLibraryProgramId = requestedLibraryProgramId,
        )(screenState.value)
        // The dialog shows on first run until the disclaimer is accepted, and again whenever
        // reviewingSafety is set. For example, accepted = true with reviewing = true still shows
        // it.
        if (!appPreferenceState.value.acceptedSafetyDisclaimer || reviewingSafety.value) {
            val language = appPreferenceState.value.language
            // Keyed on the three holders, so the same lambda instance survives recompositions. It
            // reads the state when it is invoked, not when it is created.
            val accept = remember(appPreferenceState, appPreferences, reviewingSafety) {
                {
                    // Acceptance is written only when it is not yet stored, so closing a later
                    // review does not write the preference again.
                    if (!appPreferenceState.value.acceptedSafetyDisclaimer) appPreferences.acceptSafetyDisclaimer()
                    // Clearing the flag ends a review; the dialog disappears only once the stored
                    // acceptance is also true.
                    reviewingSafety.value = false
                }
            }
            SafetyDialog(language, accept)
        }
        // The guide waits for the disclaimer to be accepted and stays until completedFirstUseGuide
        // is true. With accepted = true, reviewing = true and the guide unfinished, the dialog and
        // the guide are both shown.
        if (appPreferenceState.value.acceptedSafetyDisclaimer && !appPreferenceState.value.completedFirstUseGuide) {
            // Full-size Surface draws its own background, covering the page host beneath it while
            // the guide is active.
            Surface(modifier = Modifier.fillMaxSize()) {
                // Handed the navigation, selection and simulation holders shared with the page
                // host, so changes the guide makes to them show in the page underneath.
                FirstUseGuide(
                    appPreferences = appPreferences,
                    repository = repository,
                    guidedProgramId = guidedProgramId,
                    selectedId = selectedId,
                    editorDraft = editorDraft,
                    interactiveGuideStep = interactiveGuideStep,
                    screenState = screenState,
                    editorReturnScreen = editorReturnScreen,
                    simulationReturnScreen = simulationReturnScreen,
                    simulationSessionId = simulationSessionId,
                    appPreferenceState = appPreferenceState,
                    simulationCachedResult = simulationCachedResult,
                )
            }
        }
    }
}
