/*
 * Builds the library list row for one CNC program: it takes the program at a given index, decides
 * whether it shows as selected, and gives a LibraryProgramCard only the actions that fit the
 * folder the program sits in. There are two entry points with the same rules. One is a class that
 * stores the list and every state holder and is then called per index, caching each action with
 * remember. The other is a LazyItemScope extension that takes the same inputs directly, builds
 * fresh actions on each composition and also passes the folder path. Both hand the actions the
 * caller's MutableState holders rather than their current values, so selection, folder and
 * dialog-target state stays shared with the rest of the screen.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

/**
 * Stores the list and every state holder once, so a lazy list can render any row by calling the
 * instance with only an index.
 */
internal class LibraryProgramItem(
    private val items: List<CncProgram>,
    private val language: AppLanguage,
    private val tree: ProgramLibraryTree,
    private val expandedFolderIds: MutableState<Set<String>>,
    private val currentFolderId: MutableState<String>,
    private val query: MutableState<String>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val selectedProgramId: MutableState<String?>,
    private val guidedProgramId: String?,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val renameProgramId: MutableState<String?>,
    private val moveOptionsProgramId: MutableState<String?>,
    private val copyOptionsProgramId: MutableState<String?>,
    private val restoreProgramId: MutableState<String?>,
    private val permanentlyDeleteProgramId: MutableState<String?>,
    private val trashProgramId: MutableState<String?>,
    private val previewing: MutableState<Boolean>,
) {
    /**
     * The index must lie within items, otherwise the list lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index]
        val tree = tree
        val language = language
        var expandedFolderIds = this.expandedFolderIds
        var selectedProgramId = selectedProgramId
        var previewing = previewing
        var selectedProgramIds = selectedProgramIds
        // Which state decides selection depends on the mode. For example, with multi-selection on
        // and the set {"a", "b"}, program "b" shows as selected even if selectedProgramId is "c".
        // With the mode off, the set is ignored.
        val selected = if (multiSelectionMode.value) {
            selectedProgramIds.value.contains(program.id)
        } else {
            selectedProgramId.value == program.id
        }

        // The keys are the holders and values passed in. The cached action is replaced only when a
        // different holder, tree, guide value, callback or program arrives, not when a holder's
        // value changes.
        val onClick = remember(tree, expandedFolderIds, currentFolderId, query, multiSelectionMode, selectedProgramIds, selectedProgramId, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, program) {
            SelectProgramAction(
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
        }

        val onSelect = remember(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, program) {
            LongSelectProgramAction(
                program = program,
                tree = tree,
                selectedProgramId = selectedProgramId,
                multiSelectionMode = multiSelectionMode,
                selectedProgramIds = selectedProgramIds,
            )
        }

        // Rename is offered only when the program has a folder and the tree accepts that folder as
        // a writable destination. A null folderId gives no rename.
        val onRename = if (program.folderId?.takeIf { tree.isWritableProgramDestination(it) } != null) {
            remember(renameProgramId, program) { RenameProgramAction(program, renameProgramId) }
        } else {
            null
        }

        // Uses the same test as rename, so move and rename are always offered together.
        val onMove = if (program.folderId?.takeIf { tree.isWritableProgramDestination(it) } != null) {
            remember(moveOptionsProgramId, program) { MoveProgramOptionsAction(program, moveOptionsProgramId) }
        } else {
            null
        }

        // The comparison with true makes a null folderId count as not in trash, so programs with
        // no folder can still be copied.
        val onCopy = if (program.folderId?.let { tree.isInTrash(it) } == true) {
            null
        } else {
            remember(copyOptionsProgramId, program) { CopyProgramOptionsAction(program, copyOptionsProgramId) }
        }

        // Restore is the exact opposite of copy: it exists only for programs in the trash.
        val onRestore = if (program.folderId?.let { tree.isInTrash(it) } == true) {
            remember(restoreProgramId, program) { RestoreProgramAction(program, restoreProgramId) }
        } else {
            null
        }

        // The trash test runs first, so a trashed program gets permanent deletion even if the
        // samples test would also match. Built-in samples get no delete. Every other program,
        // including one with no folder, is moved to trash.
        val onDelete = when {
            program.folderId?.let { tree.isInTrash(it) } == true -> {
                remember(permanentlyDeleteProgramId, program) { PermanentlyDeleteProgramAction(program, permanentlyDeleteProgramId) }
            }
            program.folderId?.let { tree.isInBuiltInSamples(it) } == true -> null
            else -> remember(trashProgramId, program) { TrashProgramAction(program, trashProgramId) }
        }

        // The tree is not a key here because the preview action is built without it.
        val onPreview = remember(selectedProgramId, previewing, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, program) {
            ProgramSwipeActions(
                program = program,
                guidedProgramId = guidedProgramId,
                interactiveGuideStep = interactiveGuideStep,
                onInteractiveGuideStepChanged = onInteractiveGuideStepChanged,
                selectedProgramId = selectedProgramId,
                previewing = previewing,
            )
        }

        // The fourth and fifth card parameters keep their defaults.
        LibraryProgramCard(
            program = program,
            language = language,
            selected = selected,
            onClick = onClick,
            onSelect = onSelect,
            onRename = onRename,
            onMove = onMove,
            onCopy = onCopy,
            onRestore = onRestore,
            onDelete = onDelete,
            onPreview = onPreview,
            multiSelectionMode = multiSelectionMode.value
        )
    }
}

/**
 * Applies the same selection and action rules as the class but without remember, so new lambdas
 * and action objects are made on every composition. It also passes the path that the class leaves
 * at its default.
 */
@Composable
internal fun LazyItemScope.LibraryProgramItem(
    index: Int,
    items: List<CncProgram>,
    language: AppLanguage,
    tree: ProgramLibraryTree,
    expandedFolderIds: MutableState<Set<String>>,
    currentFolderId: MutableState<String>,
    query: MutableState<String>,
    multiSelectionMode: MutableState<Boolean>,
    selectedProgramIds: MutableState<Set<String>>,
    selectedProgramId: MutableState<String?>,
    guidedProgramId: String?,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    renameProgramId: MutableState<String?>,
    moveOptionsProgramId: MutableState<String?>,
    copyOptionsProgramId: MutableState<String?>,
    restoreProgramId: MutableState<String?>,
    permanentlyDeleteProgramId: MutableState<String?>,
    trashProgramId: MutableState<String?>,
    previewing: MutableState<Boolean>,
) {
    val program = items[index]
    val selected = if (multiSelectionMode.value) {
        program.id in selectedProgramIds.value
    } else {
        selectedProgramId.value == program.id
    }
    // The path is recomputed from the tree on each composition. A null folderId is passed through
    // to the path helper as it is.
    LibraryProgramCard(
        program = program,
        language = language,
        selected = selected,
        path = ProgramLibraryPresentation.path(tree, program.folderId),
        onClick = {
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
        onSelect = { longSelectProgram(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, program) },
        onRename = program.folderId?.takeIf(tree::isWritableProgramDestination)?.let { RenameProgramAction(program, renameProgramId) },
        onMove = program.folderId?.takeIf(tree::isWritableProgramDestination)?.let { MoveProgramOptionsAction(program, moveOptionsProgramId) },
        onCopy = if (program.folderId?.let(tree::isInTrash) == true) null else CopyProgramOptionsAction(program, copyOptionsProgramId),
        onRestore = program.folderId?.takeIf(tree::isInTrash)?.let { RestoreProgramAction(program, restoreProgramId) },
        onDelete = when {
            // Keeps the class's order: trash before samples, with trashing as the fallback.
            program.folderId?.let(tree::isInTrash) == true -> PermanentlyDeleteProgramAction(program, permanentlyDeleteProgramId)
            program.folderId?.let(tree::isInBuiltInSamples) == true -> null
            else -> TrashProgramAction(program, trashProgramId)
        },
        onPreview = ProgramSwipeActions(program, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, selectedProgramId, previewing),
        multiSelectionMode = multiSelectionMode.value,
    )
}
