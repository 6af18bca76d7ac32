package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

/**
 * Renders one program row. Actions depend on the program's folder: rename and move only in
 * writable destinations, restore only in trash, copy everywhere but trash. A null folderId gets
 * copy and trash only.
 */
@Composable
private fun LazyItemScope.LibraryProgramItem(
    index: Int,
    items: List<CncProgram>,
    language: AppLanguage,
    tree: ProgramLibraryTree,
    expandedFolderIds: MutableState<Set<String>>,
    currentFolderId: MutableState<String?>,
    query: MutableState<String>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    selectedProgramId: MutableState<String?>,
    guidedProgramId: String?,
    interactiveGuideStep: InteractiveGuideStep,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    renameProgramId: MutableState<String?>,
    moveOptionsProgramId: MutableState<String?>,
    copyOptionsProgramId: MutableState<String?>,
    restoreProgramId: MutableState<String?>,
    permanentlyDeleteProgramId: MutableState<String?>,
    trashProgramId: MutableState<String?>,
    previewing: MutableState<Boolean>,
) {
    // index must be within items.
    val program = items[index]
    // Multi-selection reads the id set, otherwise the single id; neither is cleared here when the
    // mode changes.
    val selected = if (multiSelectionMode.value) {
        program.id in selectedProgramIds.value
    } else {
        selectedProgramId.value == program.id
    }
    LibraryProgramCard(
        program = program,
        language = language,
        selected = selected,
        path = ProgramLibraryPresentation.path(tree, program.folderId),
        onSelect = {
            selectProgram(
                program = program,
                tree = tree,
                guidedProgramId = guidedProgramId,
                interactiveGuideStep = interactiveGuideStep,
                onInteractiveGuideStepChanged = onInteractiveGuideStepChanged,
                expandedFolderIds = expandedFolderIds,
                currentFolderId = currentFolderId,
                query = query,
                multiSelectionMode = multiSelectionMode,
                selectedProgramIds = selectedProgramIds,
                selectedProgramId = selectedProgramId,
            )
        },
        onToggleSelection = { toggleProgramSelection(program, tree, selectedProgramId, multiSelectionMode, selectedProgramIds) },
        onRename = program.folderId?.takeIf(tree::isWritableProgramDestination)?.let { { renameProgram(program, renameProgramId) } },
        onMove = program.folderId?.takeIf(tree::isWritableProgramDestination)?.let { { moveProgramOptions(program, moveOptionsProgramId) } },
        onCopy = if (program.folderId?.let(tree::isInTrash) == true) null else { { copyProgramOptions(program, copyOptionsProgramId) } },
        onRestore = program.folderId?.takeIf(tree::isInTrash)?.let { { restoreProgram(program, restoreProgramId) } },
        onDelete = when {
            // Trash is checked before built-in samples, so a program in trash always gets
            // permanent deletion, never a second trashing.
            program.folderId?.let(tree::isInTrash) == true -> { { permanentlyDeleteProgram(program, permanentlyDeleteProgramId) } }
            // Built-in samples get no delete action at all.
            program.folderId?.let(tree::isInBuiltInSamples) == true -> null
            else -> { { trashProgram(program, trashProgramId) } }
        },
        onPreview = { previewGuidedProgram(program, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, selectedProgramId, previewing) },
        multiSelectionMode = multiSelectionMode.value,
    )
}
