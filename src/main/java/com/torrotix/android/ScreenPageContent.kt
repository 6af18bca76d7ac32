/*
 * Chooses which screen to draw for the current destination and connects each child screen's
 * callbacks back to mutable state owned by the caller. Navigation is done by writing a new Screen
 * into screenState, while separate return-target states (editor, simulation, auxiliary) record
 * where a screen was opened from so its close action can go back there. The program selection, the
 * editor draft, the simulation session counter and the cached simulation analysis are shared
 * across branches and change together. Switching programs clears the draft, or bumps the session
 * and drops the cached result, so that state from one program is not reused for another.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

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
import com.torrotix.android.ui.CncFullScreenModal

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every MutableState parameter belongs to the caller, and the lambdas
 * built here write into it when the child screens report an action. The State parameters are only
 * read, and reading them here subscribes this composable to their changes.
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
    // Each destination maps to exactly one branch. SETTINGS and MEMBERSHIP also draw the library
    // underneath their modal, which is why libraryContent is invoked from three branches.
    when (destination) {
        // The Box stacks the coachmark layer above the library. The library gets true here and
        // false in the two branches where it only sits behind a modal.
        Screen.LIBRARY -> Box(modifier = Modifier.fillMaxSize()) {
            libraryContent(true)
            LibraryGuideCoachmarks(preferenceState.value.language, interactiveGuideStepState.value) {
                // The coachmarks report the next guide step, which is written back into the shared
                // step so the other screens see the same guide progress.
                interactiveGuideStepState.value = it
            }
        }

        // The editor needs a selected program. With none, this branch falls through to the else
        // below and sends navigation back to the library.
        Screen.EDITOR -> {
            val currentProgram = selected
            if (currentProgram != null) {
                val programs = programsState.value
                // The filter result is remembered and recomputed only when the program list or the
                // current program's folder id changes. The block reads programsState.value, which
                // in the same composition is the same list captured in programs.
                val programsInFolder = remember(programs, currentProgram.folderId) {
                    programsState.value.filter { it.folderId == currentProgram.folderId }
                }
                // A folder id that matches no folder gives null here. The name then falls back to
                // the localized library label, so the editor always receives some folder name.
                val currentFolder = libraryFoldersState.value.firstOrNull { it.id == currentProgram.folderId }
                val folderName = currentFolder?.let { libraryFolderDisplayName(it, preferenceState.value.language) }
                    ?: text(preferenceState.value.language, "Program Library", "程序库")
                // All arguments are positional, so the order of the callbacks must match the
                // editor's parameter list exactly. Swapping two lambdas of the same type would
                // still compile but would route actions wrongly.
                EditorWorkspaceScreen(
                    currentProgram,
                    programsInFolder,
                    folderName,
                    repository,
                    customInstructionRepository,
                    customInstructionsState.value,
                    draftStorage,
                    preferenceState.value,
                    appPreferences::setEditorFontSize,
                    appPreferences::setEditorUsesSystemKeyboard,
                    appPreferences::setEditorSyntaxColor,
                    appPreferences::setEditorShortcutTemplateText,
                    appPreferences::restoreEditorShortcuts,
                    appPreferences::resetEditorPreferences,
                    appPreferences::setEditorKeyboardHintDismissed,
                    { editorDraft.value = it },
                    { storedProgram: CncProgram ->
                        handleStoredProgram(
                            draftStorage,
                            editorDraft,
                            editorReturnScreenState,
                            simulationSessionIdState,
                            simulationCachedResultState,
                            selectedIdState,
                            copiedSampleNameState,
                            currentProgram.id,
                            storedProgram
                        )
                    },
                    { nextId: String ->
                        selectedIdState.value = nextId
                        // Clearing the draft together with the id keeps the previous program's
                        // unsaved draft from being shown against the newly selected program.
                        editorDraft.value = null
                    },
                    {
                        // A copied sample has to be saved before the simulation can open.
                        if (copiedSampleNameState.value != null) {
                            // Only the pending target is recorded in this branch; no navigation
                            // happens here.
                            pendingAfterSampleCopyState.value = Screen.SIMULATION
                        } else {
                            // The helper receives the return-target and screen states, so any
                            // navigation into the simulation goes through it rather than through a
                            // direct write here.
                            enterSimulationFromEditor(
                                currentProgram,
                                membershipRepository,
                                guidedProgramIdState,
                                interactiveGuideStepState,
                                lockedMembershipFeatureState,
                                simulationSessionIdState,
                                simulationCachedResultState,
                                simulationReturnScreenState,
                                screenState
                            )
                        }
                    },
                    {
                        // The return screen is read when the exit is triggered, not when the
                        // lambda was created. This lets a later change to editorReturnScreenState
                        // still decide where the exit goes.
                        leaveEditor(
                            currentProgram,
                            editorDraft,
                            screenState,
                            pendingEditorDestinationState,
                            confirmEditorExitState,
                            editorReturnScreenState.value
                        )
                    },
                    editorReturnScreenState.value == Screen.SIMULATION,
                    interactiveGuideStepState.value,
                    { step -> interactiveGuideStepState.value = step },
                    membershipRepository::hasProAccess,
                    { feature: MembershipProtectedFeature -> lockedMembershipFeatureState.value = feature }
                )
            } else {
                // Writing the destination during composition triggers another composition, and
                // that one takes the LIBRARY branch instead.
                screenState.value = Screen.LIBRARY
            }
        }

        Screen.SIMULATION -> {
            val currentProgram = selected
            if (currentProgram != null) {
                // Keyed by the session id so a new session starts the simulation afresh.
                key(simulationSessionIdState.intValue) {
                    // The folder name is resolved the same way as in the editor branch, with the
                    // same localized fallback when no folder matches.
                    val currentFolder = libraryFoldersState.value.firstOrNull { it.id == currentProgram.folderId }
                    val folderName = currentFolder?.let { libraryFolderDisplayName(it, preferenceState.value.language) }
                        ?: text(preferenceState.value.language, "Program Library", "程序库")
                    // The arguments are positional, so their order must match SimulationScreen's
                    // parameter list.
                    SimulationScreen(
                        currentProgram,
                        currentProgram,
                        repository,
                        membershipRepository::hasProAccess,
                        { lockedMembershipFeatureState.value = MembershipProtectedFeature.REFERENCES },
                        programsState.value,
                        folderName,
                        preferenceState.value,
                        customInstructionsState.value,
                        toolCompensationsState.value,
                        toolCompensationRepository,
                        millingAxisMappingStateState.value,
                        millingAxisMappingRepository,
                        coordinateCompensationRepository,
                        simulationCachedResultState.value,
                        { result: CachedSimulationAnalysis -> simulationCachedResultState.value = result },
                        { screenState.value = simulationReturnScreenState.value },
                        { nextId: String ->
                            selectedIdState.value = nextId
                            // Bumping the counter changes the key above, so the whole simulation
                            // subtree is thrown away and rebuilt for the new program. For example,
                            // session 3 becomes 4, and every remember inside the key starts again.
                            simulationSessionIdState.intValue = simulationSessionIdState.intValue + 1
                            // The cached analysis belongs to the old program. Without clearing it,
                            // the rebuilt screen would be handed a stale result.
                            simulationCachedResultState.value = null
                        },
                        { controller: Controller, machineType: MachineType ->
                            selectedIdState.value = repository.save(
                                currentProgram.copy(controller = controller, machineType = machineType)
                            ).id
                            // The new selection is the id returned by repository.save for the copy
                            // that carries the chosen controller and machine type. The session is
                            // then restarted in the same way as for a program switch, so the
                            // simulation runs again under the new settings.
                            simulationSessionIdState.intValue = simulationSessionIdState.intValue + 1
                            simulationCachedResultState.value = null
                        },
                        interactiveGuideStepState.value,
                        { step -> interactiveGuideStepState.value = step },
                        {
                            // The draft is dropped so the editor opens from the stored program.
                            // Setting SIMULATION as the editor's return target makes the flag
                            // passed to the editor (editorReturnScreenState.value ==
                            // Screen.SIMULATION) true.
                            editorDraft.value = null
                            editorReturnScreenState.value = Screen.SIMULATION
                            screenState.value = Screen.EDITOR
                        },
                        AcceptSimulationSafetyNoticeRef(appPreferences),
                        DismissSimulationGestureHintRef(appPreferences),
                        SetSimulationGestureToolRef(appPreferences),
                        SetSimulationShowAxesRef(appPreferences),
                        SimulationColorReference(appPreferences),
                        SimulationMarkerSizesReference(appPreferences),
                        SimulationFontSizesReference(appPreferences),
                        ResetSimulationPreferencesRef(appPreferences)
                    )
                }
            } else {
                screenState.value = Screen.LIBRARY
            }
        }

        // The learning modal's scrim dismissal and the screen's own close action both lead to the
        // library.
        Screen.LEARNING -> {
            CncFullScreenModal(
                onDismiss = { screenState.value = Screen.LIBRARY }
            ) {
                LearningScreen(preferenceState.value.language, customInstructionsState.value) {
                    screenState.value = Screen.LIBRARY
                }
            }
        }

        // Contact can be opened from more than one place, so closing it returns to
        // auxiliaryReturnScreenState. Tapping the scrim closes it only when that return target is
        // SETTINGS.
        Screen.CONTACT -> {
            CncFullScreenModal(
                onDismiss = { screenState.value = auxiliaryReturnScreenState.value },
                scrimDismisses = auxiliaryReturnScreenState.value == Screen.SETTINGS
            ) {
                DeveloperContactScreen(preferenceState.value.language) {
                    screenState.value = auxiliaryReturnScreenState.value
                }
            }
        }

        Screen.GUIDE -> {
            CncFullScreenModal(
                onDismiss = { screenState.value = auxiliaryReturnScreenState.value },
                scrimDismisses = auxiliaryReturnScreenState.value == Screen.SETTINGS
            ) {
                // The first lambda jumps from the guide to onboarding, and the trailing lambda
                // closes the guide back to its recorded return screen.
                UserGuideScreen(preferenceState.value.language, { screenState.value = Screen.ONBOARDING }) {
                    screenState.value = auxiliaryReturnScreenState.value
                }
            }
        }

        // Onboarding's back action goes to the guide. Each chosen step is handed, together with
        // the selection, draft, return and session states, to startFirstUseAction, which receives
        // screenState and so can navigate on its own.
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

        // Settings draws the library underneath and lays a modal over it. The modal is created
        // with preserveAnimationOnDispose and keepSystemBackgroundBalanced, the same as the
        // membership modal.
        Screen.SETTINGS -> {
            Box(modifier = Modifier.fillMaxSize()) {
                libraryContent(false)
                CncFullScreenModal(
                    onDismiss = { screenState.value = Screen.LIBRARY },
                    preserveAnimationOnDispose = true,
                    keepSystemBackgroundBalanced = true
                ) {
                    // onOpenScreen records SETTINGS as the auxiliary return before navigating.
                    // That is what makes Contact and Guide come back to settings and lets their
                    // scrim dismiss them. The update check runs with verboseErrors = true, whereas
                    // other callers of checkForAndroidUpdate may pass different flags.
                    SettingsScreen(
                        preferenceState.value,
                        appPreferences,
                        reviewingSafetyState,
                        checkingForUpdateState.value,
                        onOpenScreen = { target ->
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
                                verboseErrors = true
                            )
                        }
                    )
                }
            }
        }

        // Membership uses the same layout as settings: the library underneath and a modal over it
        // that returns to the library.
        Screen.MEMBERSHIP -> {
            Box(modifier = Modifier.fillMaxSize()) {
                libraryContent(false)
                CncFullScreenModal(
                    onDismiss = { screenState.value = Screen.LIBRARY },
                    preserveAnimationOnDispose = true,
                    keepSystemBackgroundBalanced = true
                ) {
                    // When the entitlement changes, the shared state is refreshed from
                    // membershipRepository.cachedEntitlement(), not from a value passed by the
                    // screen.
                    MembershipScreen(
                        membershipRepository,
                        preferenceState.value.language,
                        membershipEntitlementState.value,
                        onEntitlementChanged = { membershipEntitlementState.value = membershipRepository.cachedEntitlement() },
                        onClose = { screenState.value = Screen.LIBRARY }
                    )
                }
            }
        }

        // OCR has two exits. Opening a program in the library stores its id in
        // requestedLibraryProgramIdState for the library to pick up. Opening it in the editor
        // selects the program and sets OCR as the editor's return target, so leaving the editor
        // can lead back here.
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
    }
}
