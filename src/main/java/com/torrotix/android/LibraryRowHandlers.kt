package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryTree

/** The library rows' handlers; both the *Action and the *Click classes call these. */

/**
 * A tap on a program: toggles it in multi-selection, else selects it. A search hit (or reveal)
 * shows the program in its folder and clears the search.
 */
internal fun selectProgram(
    tree: ProgramLibraryTree,
    guidedProgramId: String?,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    expandedFolderIds: MutableState<Set<String>>,
    currentFolderId: MutableState<String>,
    query: MutableState<String>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    selectedProgramId: MutableState<String?>,
    program: CncProgram,
    reveal: Boolean = false,
) {
    if (multiSelectionMode.value) {
        longSelectProgram(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, program)
        return
    }
    selectedProgramId.value = program.id
    val folderId = program.folderId
    if (folderId != null && (reveal || query.value.isNotBlank())) {
        currentFolderId.value = folderId
        expandedFolderIds.value = expandedFolderIds.value + tree.ancestors(folderId).map { it.id }
        query.value = ""
    }
    if (program.id == guidedProgramId && interactiveGuideStep == InteractiveGuideStep.G71_SELECT_PROGRAM) {
        onInteractiveGuideStepChanged(InteractiveGuideStep.G71_OPEN_EDITOR)
    }
}

/** A long press: starts multi-selection with this program, or toggles it when already on. */
internal fun longSelectProgram(
    tree: ProgramLibraryTree,
    selectedProgramId: MutableState<String?>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    program: CncProgram,
) {
    // Trashed programs are not transferred; they are restored first.
    if (program.folderId?.let(tree::isInTrash) == true) return
    if (!multiSelectionMode.value) {
        multiSelectionMode.value = true
        selectedProgramId.value = null
        selectedProgramIds.value = setOf(program.id)
    } else {
        selectedProgramIds.value = selectedProgramIds.value.toggle(program.id)
    }
}

/** Only user folders outside the samples and the trash can be picked for a transfer. */
internal fun toggleFolderSelection(
    tree: ProgramLibraryTree,
    selectedProgramId: MutableState<String?>,
    multiSelectionMode: MutableState<Boolean>,
    selectedFolderIds: MutableState<Set<String>>,
    folder: CncFolder,
) {
    if (folder.kind != LibraryFolderKind.USER || tree.isInBuiltInSamples(folder.id) || tree.isInTrash(folder.id)) return
    if (!multiSelectionMode.value) {
        multiSelectionMode.value = true
        selectedProgramId.value = null
    }
    selectedFolderIds.value = selectedFolderIds.value.toggle(folder.id)
}

/** Opens a folder in list mode; any selection is dropped. Opening My Programs advances the guides. */
internal fun openFolder(
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    currentFolderId: MutableState<String>,
    selectedProgramId: MutableState<String?>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    selectedFolderIds: MutableState<Set<String>>,
    folderId: String,
) {
    currentFolderId.value = folderId
    selectedProgramId.value = null
    multiSelectionMode.value = false
    selectedProgramIds.value = emptySet()
    selectedFolderIds.value = emptySet()
    if (folderId == "library-my-programs") when (interactiveGuideStep) {
        InteractiveGuideStep.G71_OPEN_MY_PROGRAMS -> onInteractiveGuideStepChanged(InteractiveGuideStep.G71_SELECT_PROGRAM)
        InteractiveGuideStep.LIBRARY_OPEN_MY_PROGRAMS -> onInteractiveGuideStepChanged(InteractiveGuideStep.LIBRARY_SWIPE)
        else -> Unit
    }
}

/** Opens a folder found by search: the search is cleared and its ancestors expanded. */
internal fun revealFolder(
    tree: ProgramLibraryTree,
    expandedFolderIds: MutableState<Set<String>>,
    query: MutableState<String>,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    currentFolderId: MutableState<String>,
    selectedProgramId: MutableState<String?>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    selectedFolderIds: MutableState<Set<String>>,
    folderId: String,
) {
    query.value = ""
    expandedFolderIds.value = expandedFolderIds.value + tree.ancestors(folderId).map { it.id }
    openFolder(
        interactiveGuideStep, onInteractiveGuideStepChanged, currentFolderId, selectedProgramId,
        multiSelectionMode, selectedProgramIds, selectedFolderIds, folderId
    )
}

/** Selects the program and shows its preview with its actions; like a tap, this advances the G71 tour's select step. */
internal fun openProgramSwipeActions(
    guidedProgramId: String?,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    selectedProgramId: MutableState<String?>,
    previewing: MutableState<Boolean>,
    programId: String,
) {
    selectedProgramId.value = programId
    previewing.value = true
    if (programId == guidedProgramId && interactiveGuideStep == InteractiveGuideStep.G71_SELECT_PROGRAM) {
        onInteractiveGuideStepChanged(InteractiveGuideStep.G71_OPEN_EDITOR)
    }
}

private fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id
