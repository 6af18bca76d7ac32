package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.ocr.OcrScreen
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import com.torrotix.android.simulation.CoordinateCompensationRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.ToolCompensationEntry
import com.torrotix.android.simulation.ToolCompensationRepository
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import com.torrotix.android.ui.CncFullScreenModal
import androidx.compose.ui.Modifier

/**
 * The pages that have joined the app so far, routed like ScreenPageContent (same parameters), which
 * replaces this file once every page it calls exists. A destination not joined yet shows nothing.
 */
@Composable
internal fun ScreenPageContent(
    destination: Screen,
    libraryContent: @Composable (Boolean) -> Unit,
    selected: CncProgram?,
    screenState: MutableState<Screen>,
    auxiliaryReturnScreenState: MutableState<Screen>,
    repository: ProgramRepository,
    guidedProgramIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    editorDraft: EditorDraftSnapshot,
    interactiveGuideStepState: MutableState<InteractiveGuideStep?>,
    editorReturnScreenState: MutableState<Screen>,
    simulationReturnScreenState: MutableState<Screen>,
    simulationSessionIdState: MutableIntState,
    customInstructionRepository: CustomInstructionRepository,
    draftStorage: EditorDraftStorage,
    appPreferences: AppPreferences,
    copiedSampleNameState: MutableState<String?>,
    pendingAfterSampleCopyState: MutableState<Screen?>,
    membershipRepository: MembershipRepository,
    pendingEditorDestinationState: MutableState<Screen>,
    confirmEditorExitState: MutableState<Boolean>,
    programsState: State<List<CncProgram>>,
    libraryFoldersState: State<List<CncFolder>>,
    preferenceState: State<AppPreferenceState>,
    customInstructionsState: State<List<CustomInstructionDefinition>>,
    simulationCachedResultState: MutableState<CachedSimulationAnalysis?>,
    lockedMembershipFeatureState: MutableState<MembershipProtectedFeature?>,
    toolCompensationRepository: ToolCompensationRepository,
    millingAxisMappingRepository: MillingAxisMappingRepository,
    coordinateCompensationRepository: CoordinateCompensationRepository,
    toolCompensationsState: State<List<ToolCompensationEntry>>,
    millingAxisMappingStateState: State<MillingAxisMappingState>,
    updateScope: CoroutineScope,
    androidReleaseUpdate: AndroidReleaseUpdate,
    reviewingSafetyState: MutableState<Boolean>,
    checkingForUpdateState: MutableState<Boolean>,
    manualUpdateCheckPendingState: MutableState<Boolean>,
    pendingAutomaticReleaseState: MutableState<AndroidRelease?>,
    updatePromptState: MutableState<AndroidUpdatePrompt?>,
    membershipEntitlementState: MutableState<MembershipEntitlement>,
    requestedLibraryProgramIdState: MutableState<String?>
) {
    when (destination) {
        Screen.LIBRARY -> Box(modifier = Modifier.fillMaxSize()) {
            libraryContent(true)
            LibraryGuideCoachmarks(preferenceState.value.language, interactiveGuideStepState.value) {
                interactiveGuideStepState.value = it
            }
        }

        Screen.ONBOARDING -> {
            FirstUseGuideScreen(
                preferenceState.value.language,
                true,
                { screenState.value = Screen.GUIDE }
            ) { step ->
                startFirstUseAction(
                    repository,
                    editorDraft,
                    guidedProgramIdState,
                    selectedIdState,
                    interactiveGuideStepState,
                    screenState,
                    editorReturnScreenState,
                    simulationReturnScreenState,
                    simulationSessionIdState,
                    simulationCachedResultState,
                    step
                )
            }
        }

        Screen.MEMBERSHIP -> MembershipScreen(
            membershipRepository,
            preferenceState.value.language,
            membershipEntitlementState.value,
            onEntitlementChanged = { membershipEntitlementState.value = membershipRepository.cachedEntitlement() },
            onClose = { screenState.value = Screen.LIBRARY }
        )

        Screen.EDITOR -> {
            val currentProgram = selected
            if (currentProgram != null) {
                val programsInFolder = remember(programsState.value, currentProgram.folderId) {
                    programsState.value.filter { it.folderId == currentProgram.folderId }
                }
                val folderName = libraryFoldersState.value.firstOrNull { it.id == currentProgram.folderId }
                    ?.let { libraryFolderDisplayName(it, preferenceState.value.language) }
                    ?: text(preferenceState.value.language, "Program Library", "程序库")
                EditorWorkspaceScreen(
                    currentProgram, programsInFolder, folderName, repository, customInstructionRepository,
                    customInstructionsState.value, draftStorage, preferenceState.value,
                    appPreferences::setEditorFontSize, appPreferences::setEditorUsesSystemKeyboard,
                    appPreferences::setEditorSyntaxColor, appPreferences::setEditorShortcutTemplateText,
                    appPreferences::restoreEditorShortcuts, appPreferences::resetEditorPreferences,
                    appPreferences::setEditorKeyboardHintDismissed,
                    { editorDraft.value = it },
                    { stored: CncProgram ->
                        handleStoredProgram(
                            draftStorage, editorDraft, editorReturnScreenState, simulationSessionIdState,
                            simulationCachedResultState, selectedIdState, copiedSampleNameState, currentProgram.id, stored
                        )
                    },
                    { nextId: String -> selectedIdState.value = nextId; editorDraft.value = null },
                    {
                        if (copiedSampleNameState.value != null) pendingAfterSampleCopyState.value = Screen.SIMULATION
                        else enterSimulationFromEditor(
                            currentProgram, membershipRepository, guidedProgramIdState, interactiveGuideStepState,
                            lockedMembershipFeatureState, simulationSessionIdState, simulationCachedResultState,
                            simulationReturnScreenState, screenState
                        )
                    },
                    {
                        leaveEditor(
                            currentProgram, editorDraft, screenState, pendingEditorDestinationState,
                            confirmEditorExitState, editorReturnScreenState.value
                        )
                    },
                    editorReturnScreenState.value == Screen.SIMULATION,
                    interactiveGuideStepState.value,
                    { step -> interactiveGuideStepState.value = step },
                    membershipRepository::hasProAccess,
                    { feature: MembershipProtectedFeature -> lockedMembershipFeatureState.value = feature }
                )
            } else {
                screenState.value = Screen.LIBRARY
            }
        }

        Screen.SIMULATION -> {
            val currentProgram = selected
            if (currentProgram != null) {
                key(simulationSessionIdState.intValue) {
                    val folderName = libraryFoldersState.value.firstOrNull { it.id == currentProgram.folderId }
                        ?.let { libraryFolderDisplayName(it, preferenceState.value.language) }
                        ?: text(preferenceState.value.language, "Program Library", "程序库")
                    SimulationScreen(
                        currentProgram, currentProgram, repository, membershipRepository::hasProAccess,
                        { lockedMembershipFeatureState.value = MembershipProtectedFeature.REFERENCES },
                        programsState.value, folderName, preferenceState.value,
                        customInstructionsState.value, toolCompensationsState.value, toolCompensationRepository,
                        millingAxisMappingStateState.value, millingAxisMappingRepository, coordinateCompensationRepository,
                        simulationCachedResultState.value,
                        { result: CachedSimulationAnalysis -> simulationCachedResultState.value = result },
                        { screenState.value = simulationReturnScreenState.value },
                        { nextId: String ->
                            selectedIdState.value = nextId
                            simulationSessionIdState.intValue = simulationSessionIdState.intValue + 1
                            simulationCachedResultState.value = null
                        },
                        { controller: Controller, machineType: MachineType ->
                            selectedIdState.value = repository.save(currentProgram.copy(controller = controller, machineType = machineType)).id
                            simulationSessionIdState.intValue = simulationSessionIdState.intValue + 1
                            simulationCachedResultState.value = null
                        },
                        interactiveGuideStepState.value,
                        { step -> interactiveGuideStepState.value = step },
                        {
                            editorDraft.value = null
                            editorReturnScreenState.value = Screen.SIMULATION
                            screenState.value = Screen.EDITOR
                        },
                        AcceptSimulationSafetyNoticeRef(appPreferences), DismissSimulationGestureHintRef(appPreferences),
                        SetSimulationGestureToolRef(appPreferences), SetSimulationShowAxesRef(appPreferences),
                        SimulationColorReference(appPreferences), SimulationMarkerSizesReference(appPreferences),
                        SimulationFontSizesReference(appPreferences), ResetSimulationPreferencesRef(appPreferences),
                    )
                }
            } else {
                screenState.value = Screen.LIBRARY
            }
        }

        Screen.LEARNING -> CncFullScreenModal(onDismiss = { screenState.value = Screen.LIBRARY }) {
            LearningScreen(preferenceState.value.language, customInstructionsState.value) {
                screenState.value = Screen.LIBRARY
            }
        }

        Screen.CONTACT -> CncFullScreenModal(
            onDismiss = { screenState.value = auxiliaryReturnScreenState.value },
            scrimDismisses = auxiliaryReturnScreenState.value == Screen.SETTINGS
        ) {
            DeveloperContactScreen(preferenceState.value.language) {
                screenState.value = auxiliaryReturnScreenState.value
            }
        }

        Screen.GUIDE -> CncFullScreenModal(
            onDismiss = { screenState.value = auxiliaryReturnScreenState.value },
            scrimDismisses = auxiliaryReturnScreenState.value == Screen.SETTINGS
        ) {
            UserGuideScreen(preferenceState.value.language, { screenState.value = Screen.ONBOARDING }) {
                screenState.value = auxiliaryReturnScreenState.value
            }
        }

        Screen.SETTINGS -> Box(modifier = Modifier.fillMaxSize()) {
            libraryContent(false)
            CncFullScreenModal(
                onDismiss = { screenState.value = Screen.LIBRARY },
                preserveAnimationOnDispose = true,
                keepSystemBackgroundBalanced = true
            ) {
                SettingsScreen(
                    preferenceState.value,
                    appPreferences,
                    reviewingSafetyState,
                    checkingForUpdateState.value,
                    onOpenScreen = { target ->
                        // Pages opened from the settings return to them.
                        auxiliaryReturnScreenState.value = Screen.SETTINGS
                        screenState.value = target
                    },
                    onCheckForUpdate = {
                        checkForAndroidUpdate(
                            updateScope,
                            androidReleaseUpdate,
                            checkingForUpdateState,
                            manualUpdateCheckPendingState,
                            pendingAutomaticReleaseState,
                            updatePromptState,
                            preferenceState,
                            true
                        )
                    }
                )
            }
        }

        Screen.OCR -> {
            CncFullScreenModal(
                onDismiss = { screenState.value = Screen.LIBRARY }
            ) {
                OcrScreen(
                    repository,
                    preferenceState.value.language,
                    onOpenInLibrary = { programId: String ->
                        requestedLibraryProgramIdState.value = programId
                        screenState.value = Screen.LIBRARY
                    },
                    onOpenInEditor = { programId: String ->
                        selectedIdState.value = programId
                        editorReturnScreenState.value = Screen.OCR
                        screenState.value = Screen.EDITOR
                    }
                )
            }
        }

        else -> Unit
    }
}
