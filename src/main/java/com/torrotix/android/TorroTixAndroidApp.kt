/*
 * Builds the app's root state and screens. It creates each repository and helper once with
 * remember over the application context, turns their flows into Compose state, and keeps the
 * navigation, dialog and update-check state in individual holders. The library page is built here
 * as a lambda and handed, with all the holders, to AppScaffoldContent, which is constructed and
 * invoked at once. LibraryImportFlow is composed after the scaffold and shares the import chooser
 * flag, the recovery request and the requested program id with the library callbacks, so a tap in
 * the library page opens the matching flow.
 */
package com.torrotix.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import com.torrotix.android.simulation.CoordinateCompensationRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.ToolCompensationRepository

/**
 * The app's root: it creates the repositories, collects their state and holds the navigation
 * state every page shares. Files sent by other apps (pendingExternalImports) go to the
 * library's import flow (LibraryImportFlow), which calls onExternalImportsConsumed once it has taken them.
 */
@Composable
fun TorroTixAndroidApp(pendingExternalImports: List<Uri>, onExternalImportsConsumed: () -> Unit) {
    // Every repository receives the application context rather than the Activity context, so the
    // objects kept by remember do not hold on to the Activity.
    val context = LocalContext.current.applicationContext
    // remember has no keys here, so each object is built once and then reused on every
    // recomposition; a recreated Activity starts a fresh composition and builds new ones.
    val repository = remember { ProgramRepository(context) }
    val appPreferences = remember { AppPreferences(context) }
    val membershipRepository = remember { MembershipRepository(context, BuildConfig.MEMBERSHIP_BASE_URL) }
    val androidReleaseUpdate = remember { AndroidReleaseUpdate(context) }
    val draftStorage = remember { EditorDraftStorage(context) }
    val customInstructionRepository = remember { CustomInstructionRepository(context) }
    val toolCompensationRepository = remember { ToolCompensationRepository(context) }
    val millingAxisMappingRepository = remember { MillingAxisMappingRepository(context) }
    val coordinateCompensationRepository = remember { CoordinateCompensationRepository(context) }

    // collectAsState without an initial value reads each flow's current value, and any later
    // emission recomposes the readers of .value.
    val preferenceState = appPreferences.state.collectAsState()
    val programs = repository.programs.collectAsState()
    val libraryFolders = repository.folderEntries.collectAsState()
    val customInstructions = customInstructionRepository.definitions.collectAsState()
    val toolCompensations = toolCompensationRepository.entries.collectAsState()
    val millingAxisMappingState = millingAxisMappingRepository.state.collectAsState()

    // These holders use rememberSaveable, so the current screen, the selected program id and the
    // return screens are restored when the Activity is recreated. The holders below use plain
    // remember and start again from their initial values.
    val screen = rememberSaveable { mutableStateOf(Screen.LIBRARY) }
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val editorReturnScreen = rememberSaveable { mutableStateOf(Screen.LIBRARY) }
    val simulationReturnScreen = rememberSaveable { mutableStateOf(Screen.EDITOR) }
    val auxiliaryReturnScreen = rememberSaveable { mutableStateOf(Screen.LIBRARY) }
    val pendingEditorDestination = remember { mutableStateOf(Screen.LIBRARY) }
    val confirmEditorExit = remember { mutableStateOf(false) }
    val editorDraft = remember { EditorDraftSnapshot() }
    val simulationSessionId = remember { mutableIntStateOf(0) }
    val simulationCachedResult = remember { mutableStateOf<CachedSimulationAnalysis?>(null) }
    val copiedSampleName = remember { mutableStateOf<String?>(null) }
    val pendingAfterSampleCopy = remember { mutableStateOf<Screen?>(null) }
    val reviewingSafety = remember { mutableStateOf(false) }
    val guidedProgramId = remember { mutableStateOf<String?>(null) }
    val interactiveGuideStep = remember { mutableStateOf<InteractiveGuideStep?>(null) }
    val lockedMembershipFeature = remember { mutableStateOf<MembershipProtectedFeature?>(null) }
    // The cached entitlement is read only once, when this holder is first created; later changes
    // must be written into the holder.
    val membershipEntitlement = remember { mutableStateOf(membershipRepository.cachedEntitlement()) }
    val requestedLibraryProgramId = remember { mutableStateOf<String?>(null) }
    val updateScope = rememberCoroutineScope()
    val checkingForUpdate = remember { mutableStateOf(false) }
    val manualUpdateCheckPending = remember { mutableStateOf(false) }
    val pendingAutomaticRelease = remember { mutableStateOf<AndroidRelease?>(null) }
    val updatePrompt = remember { mutableStateOf<AndroidUpdatePrompt?>(null) }
    val saveableStateHolder = rememberSaveableStateHolder()
    val showImportSourceChooser = remember { mutableStateOf(false) }
    // null means no recovery dialog. The library sets true for export and false for import, and
    // LibraryImportFlow reads the same holder.
    val recoveryRequest = remember { mutableStateOf<Boolean?>(null) }
    // membershipRepository never changes after its remember, so this access check is built once.
    val hasMembershipAccess = remember(membershipRepository) { ProAccessCheck(membershipRepository) }

    // The selection is derived again on each recomposition. It is null when no id is selected or
    // when no loaded program has that id, for example after the program was deleted.
    val selected: CncProgram? = programs.value.firstOrNull { it.id == selectedId.value }
    // The lambda captures the holders, not their values, so each call reads the current state; the
    // active flag comes from the scaffold. Each navigation callback that needs a way back sets its
    // return screen before it changes screen, so the target page already sees where to return.
    val libraryContent: @Composable (Boolean) -> Unit = { active ->
        LibraryScreen(
            active, repository, appPreferences, preferenceState.value, programs.value, libraryFolders.value,
            hasMembershipAccess = hasMembershipAccess,
            onMembershipRequired = { lockedMembershipFeature.value = it },
            membershipMenuTitle = text(preferenceState.value.language, "Membership", "会员"),
            guidedProgramId = guidedProgramId.value,
            interactiveGuideStep = interactiveGuideStep.value,
            onInteractiveGuideStepChanged = { interactiveGuideStep.value = it },
            requestedProgramId = requestedLibraryProgramId,
            onOpenProgram = {
                selectedId.value = it.id
                editorReturnScreen.value = Screen.LIBRARY
                screen.value = Screen.EDITOR
            },
            onImport = { showImportSourceChooser.value = true },
            onExportRecoveryPackage = { recoveryRequest.value = true },
            onImportRecoveryPackage = { recoveryRequest.value = false },
            onOpenSettings = { screen.value = Screen.SETTINGS },
            onOpenContact = { auxiliaryReturnScreen.value = Screen.LIBRARY; screen.value = Screen.CONTACT },
            onOpenGuide = { auxiliaryReturnScreen.value = Screen.LIBRARY; screen.value = Screen.GUIDE },
            onOpenMembership = { screen.value = Screen.MEMBERSHIP },
            onOpenOcr = { screen.value = Screen.OCR },
        )
    }

    // The arguments are positional, so their order must match AppScaffoldContent's parameters
    // exactly; the trailing () invokes the composable object it returns.
    AppScaffoldContent(
        selected, draftStorage, editorDraft, confirmEditorExit, screen, pendingEditorDestination, repository,
        editorReturnScreen, simulationSessionId, selectedId, copiedSampleName, pendingAfterSampleCopy,
        membershipRepository, appPreferences, androidReleaseUpdate, preferenceState, reviewingSafety,
        saveableStateHolder, libraryContent, auxiliaryReturnScreen, guidedProgramId, interactiveGuideStep,
        simulationReturnScreen, customInstructionRepository, programs, libraryFolders, customInstructions,
        simulationCachedResult, lockedMembershipFeature, toolCompensationRepository, millingAxisMappingRepository,
        coordinateCompensationRepository,
        toolCompensations, millingAxisMappingState, updateScope, checkingForUpdate, manualUpdateCheckPending,
        pendingAutomaticRelease, updatePrompt, membershipEntitlement, requestedLibraryProgramId
    )()
    // Composed after the scaffold, so its choosers and dialogs are emitted after the screen
    // content. It writes lockedMembershipFeature and requestedLibraryProgramId, which the scaffold
    // and the library page read.
    LibraryImportFlow(
        repository, preferenceState.value.language, libraryFolders.value, preferenceState.value.lastLibraryFolderId,
        showImportSourceChooser, recoveryRequest, pendingExternalImports, onExternalImportsConsumed,
        hasMembershipAccess, { lockedMembershipFeature.value = it }, requestedLibraryProgramId,
    )
}
