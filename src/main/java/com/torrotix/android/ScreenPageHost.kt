/*
 * Builds each app page from one shared bundle of inputs: invoking the host with a Screen wraps
 * ScreenPageContent in a saveable state scope and passes it that destination plus every
 * constructor value. A caller constructs the host from its navigation, editor, simulation,
 * membership and update state, the repositories, preferences and the coroutine scope used for
 * updates, then calls it with the destination to draw. The host has only read-only fields, but the
 * MutableState objects it holds are the caller's own, so anything the page writes to them, such as
 * a new screen value, is seen by the caller without any return value.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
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
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the page for a destination inside a saveable state scope keyed by the
 * destination's name, so each destination keeps its own saved UI state.
 */
internal class ScreenPageHost(
    private val screenStateHolder: SaveableStateHolder,
    private val libraryContent: @Composable (Boolean) -> Unit,
    private val selected: CncProgram?,
    private val screen: MutableState<Screen>,
    private val auxiliaryReturnScreen: MutableState<Screen>,
    private val repository: ProgramRepository,
    private val guidedProgramId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val editorDraft: EditorDraftSnapshot,
    private val interactiveGuideStep: MutableState<InteractiveGuideStep?>,
    private val editorReturnScreen: MutableState<Screen>,
    private val simulationReturnScreen: MutableState<Screen>,
    private val simulationSessionId: MutableIntState,
    private val customInstructionRepository: CustomInstructionRepository,
    private val draftStorage: EditorDraftStorage,
    private val appPreferences: AppPreferences,
    private val copiedSampleName: MutableState<String?>,
    private val pendingAfterSampleCopy: MutableState<Screen?>,
    private val membershipRepository: MembershipRepository,
    private val pendingEditorDestination: MutableState<Screen>,
    private val confirmEditorExit: MutableState<Boolean>,
    private val programs: State<List<CncProgram>>,
    private val libraryFolders: State<List<CncFolder>>,
    private val preferenceState: State<AppPreferenceState>,
    private val customInstructions: State<List<CustomInstructionDefinition>>,
    private val simulationCachedResult: MutableState<CachedSimulationAnalysis?>,
    private val lockedMembershipFeature: MutableState<MembershipProtectedFeature?>,
    private val toolCompensationRepository: ToolCompensationRepository,
    private val millingAxisMappingRepository: MillingAxisMappingRepository,
    private val coordinateCompensationRepository: CoordinateCompensationRepository,
    private val toolCompensations: State<List<ToolCompensationEntry>>,
    private val millingAxisMappingState: State<MillingAxisMappingState>,
    private val updateScope: CoroutineScope,
    private val androidReleaseUpdate: AndroidReleaseUpdate,
    private val reviewingSafety: MutableState<Boolean>,
    private val checkingForUpdate: MutableState<Boolean>,
    private val manualUpdateCheckPending: MutableState<Boolean>,
    private val pendingAutomaticRelease: MutableState<AndroidRelease?>,
    private val updatePrompt: MutableState<AndroidUpdatePrompt?>,
    private val membershipEntitlement: MutableState<MembershipEntitlement>,
    private val requestedLibraryProgramId: MutableState<String?>,
) : @Composable (Screen) -> Unit {
    // The destination arrives as an argument instead of being read from screen.value, so the page
    // drawn and the navigation state are separate inputs, and one host can render any destination,
    // not only the current one. Because this class is itself a composable function type, a caller
    // can pass the host wherever a @Composable (Screen) -> Unit is expected.
    @Composable
    override fun invoke(destination: Screen) {
        // The key is destination.name, so each destination name owns one saved-state entry in the
        // holder. When a page leaves composition, values it stored with rememberSaveable are kept
        // under that name and restored when the same destination is shown again, instead of
        // starting fresh. Two destinations sharing a name would share saved state. The entry lives
        // only as long as screenStateHolder, so the caller has to keep the same holder across
        // recompositions, because a new holder starts empty. Calling removeState with the same
        // name clears one page's entry.
        screenStateHolder.SaveableStateProvider(destination.name) {
            // Every constructor value is forwarded unchanged. The State and MutableState fields
            // are read where they are used, so changes to them reach the page without building a
            // new host. Plain values such as selected and editorDraft are fixed when this
            // host is constructed. A changed selection or draft is only seen through a
            // new ScreenPageHost instance.
            ScreenPageContent(
                destination = destination,
                libraryContent = libraryContent,
                selected = selected,
                screenState = screen,
                auxiliaryReturnScreenState = auxiliaryReturnScreen,
                repository = repository,
                guidedProgramIdState = guidedProgramId,
                selectedIdState = selectedId,
                editorDraft = editorDraft,
                interactiveGuideStepState = interactiveGuideStep,
                editorReturnScreenState = editorReturnScreen,
                simulationReturnScreenState = simulationReturnScreen,
                simulationSessionIdState = simulationSessionId,
                customInstructionRepository = customInstructionRepository,
                draftStorage = draftStorage,
                appPreferences = appPreferences,
                copiedSampleNameState = copiedSampleName,
                pendingAfterSampleCopyState = pendingAfterSampleCopy,
                membershipRepository = membershipRepository,
                pendingEditorDestinationState = pendingEditorDestination,
                confirmEditorExitState = confirmEditorExit,
                programsState = programs,
                libraryFoldersState = libraryFolders,
                preferenceState = preferenceState,
                customInstructionsState = customInstructions,
                simulationCachedResultState = simulationCachedResult,
                lockedMembershipFeatureState = lockedMembershipFeature,
                toolCompensationRepository = toolCompensationRepository,
                millingAxisMappingRepository = millingAxisMappingRepository,
                coordinateCompensationRepository = coordinateCompensationRepository,
                toolCompensationsState = toolCompensations,
                millingAxisMappingStateState = millingAxisMappingState,
                updateScope = updateScope,
                androidReleaseUpdate = androidReleaseUpdate,
                reviewingSafetyState = reviewingSafety,
                checkingForUpdateState = checkingForUpdate,
                manualUpdateCheckPendingState = manualUpdateCheckPending,
                pendingAutomaticReleaseState = pendingAutomaticRelease,
                updatePromptState = updatePrompt,
                membershipEntitlementState = membershipEntitlement,
                requestedLibraryProgramIdState = requestedLibraryProgramId,
            )
        }
    }
}
