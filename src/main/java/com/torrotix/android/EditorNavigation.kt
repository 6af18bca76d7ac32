package com.torrotix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.membership.MembershipSimulationPolicy
import com.torrotix.android.parser.contract.CncSystem

/**
 * After a save the draft is gone. A save that stored a new program (an edited built-in sample)
 * selects the copy and names it for the copied-sample notice; a simulation the editor was opened
 * from runs again on the saved text.
 */
internal fun handleStoredProgram(
    draftStorage: EditorDraftStorage,
    editorDraft: EditorDraftSnapshot,
    editorReturnScreenHolder: MutableState<Screen>,
    simulationSessionIdHolder: MutableIntState,
    simulationCachedResultHolder: MutableState<CachedSimulationAnalysis?>,
    selectedIdHolder: MutableState<String?>,
    copiedSampleNameHolder: MutableState<String?>,
    previousId: String,
    storedProgram: CncProgram
) {
    draftStorage.delete(previousId)
    editorDraft.value = null
    if (storedProgram.id != previousId) {
        selectedIdHolder.value = storedProgram.id
        copiedSampleNameHolder.value = storedProgram.name
    }
    if (editorReturnScreenHolder.value == Screen.SIMULATION) {
        simulationSessionIdHolder.intValue += 1
        simulationCachedResultHolder.value = null
    }
}

/** Unsaved edits ask first (EditorUnsavedChangesDialog); otherwise the editor is left at once. */
internal fun leaveEditor(
    program: CncProgram,
    editorDraft: EditorDraftSnapshot,
    screenState: MutableState<Screen>,
    pendingEditorDestination: MutableState<Screen>,
    confirmEditorExit: MutableState<Boolean>,
    destination: Screen
) {
    val draft = editorDraft.value
    if (draft != null && draft != program.content) {
        pendingEditorDestination.value = destination
        confirmEditorExit.value = true
    } else {
        editorDraft.value = null
        screenState.value = destination
    }
}

/**
 * Opens the simulation of the edited program in a new session. A free user meets the membership
 * dialog for a program MembershipSimulationPolicy keeps for Pro, except in the guided practice on
 * the guide's own program.
 */
internal fun enterSimulationFromEditor(
    selected: CncProgram?,
    membershipRepository: MembershipRepository,
    guidedProgramIdHolder: MutableState<String?>,
    interactiveGuideStepHolder: MutableState<InteractiveGuideStep?>,
    lockedMembershipFeatureHolder: MutableState<MembershipProtectedFeature?>,
    simulationSessionIdHolder: MutableIntState,
    simulationCachedResultHolder: MutableState<CachedSimulationAnalysis?>,
    simulationReturnScreenHolder: MutableState<Screen>,
    screenHolder: MutableState<Screen>
) {
    val program = selected ?: return
    val turning = program.machineType == MachineType.TURNING
    val system = when (program.controller) {
        Controller.FANUC -> if (turning) CncSystem.FANUC_TURNING else CncSystem.FANUC_MILLING
        Controller.SIEMENS -> if (turning) CncSystem.SIEMENS_TURNING else CncSystem.SIEMENS_MILLING
    }
    val guided = program.id == guidedProgramIdHolder.value && interactiveGuideStepHolder.value != null
    val access = if (guided) MembershipSimulationPolicy.AccessContext.GUIDED_PRACTICE
    else MembershipSimulationPolicy.AccessContext.STANDARD
    if (!membershipRepository.hasProAccess() && MembershipSimulationPolicy.requiresProAccess(program.content, system, access)) {
        lockedMembershipFeatureHolder.value = MembershipProtectedFeature.ADVANCED_SIMULATION
        return
    }
    if (interactiveGuideStepHolder.value == InteractiveGuideStep.G71_OPEN_SIMULATION) {
        interactiveGuideStepHolder.value = InteractiveGuideStep.G71_RUN
    }
    simulationSessionIdHolder.intValue += 1
    simulationCachedResultHolder.value = null
    simulationReturnScreenHolder.value = Screen.EDITOR
    screenHolder.value = Screen.SIMULATION
}
