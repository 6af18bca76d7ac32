/*
 * Draws one row of the program library tree list. It looks up a precomputed row by index and turns
 * it into either a folder card or a program card. The class holds the whole row list along with
 * shared MutableState holders for navigation, expansion, selection, multi-selection and pending
 * dialog targets, and passes the relevant holders to small action objects built for each row. Each
 * action is wrapped in remember, so it is rebuilt only when its keys change. Which optional
 * actions a row gets depends on where its folder sits in the tree: trash, built-in samples, or a
 * writable destination.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryTree

/** Content of one row in the library tree list: a folder card or a program card. */
internal class LibraryTreeRowContent(
    private val items: List<ProgramLibraryTreeRow>,
    private val language: AppLanguage,
    private val tree: ProgramLibraryTree,
    private val programs: List<CncProgram>,
    private val currentFolderId: MutableState<String>,
    private val selectedProgramId: MutableState<String?>,
    private val expandedFolderIds: MutableState<Set<String>>,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val restoreFolderId: MutableState<String?>,
    private val permanentlyDeleteFolderId: MutableState<String?>,
    private val renameFolderId: MutableState<String?>,
    private val moveOptionsFolderId: MutableState<String?>,
    private val folderPropertiesId: MutableState<String?>,
    private val trashFolderId: MutableState<String?>,
    private val copyOptionsFolderId: MutableState<String?>,
    private val emptyTrashRequested: MutableState<Boolean>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>,
    private val query: MutableState<String>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val guidedProgramId: String?,
    private val renameProgramId: MutableState<String?>,
    private val moveOptionsProgramId: MutableState<String?>,
    private val copyOptionsProgramId: MutableState<String?>,
    private val restoreProgramId: MutableState<String?>,
    private val permanentlyDeleteProgramId: MutableState<String?>,
    private val trashProgramId: MutableState<String?>,
    private val previewing: MutableState<Boolean>,
) {
    // The invoke operator lets an instance be called like a function with the lazy item scope and
    // an index. Because it calls remember, it must run inside composition.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val item = items[index]
        when (item) {
            is ProgramLibraryTreeRow.Folder -> {
                // Binds the row as a folder so that its value and depth are read from it.
                val folder = item as ProgramLibraryTreeRow.Folder
                // expanded is read from the current set value, so a change to expandedFolderIds
                // recomposes this row with the new flag.
                LibraryFolderCard(
                    folder = folder.value,
                    language = language,
                    tree = tree,
                    programs = programs,
                    depth = folder.depth,
                                        expanded = expandedFolderIds.value.contains(folder.value.id),
                    onOpen = remember(
                        currentFolderId,
                        folder.value,
                        selectedProgramId,
                        expandedFolderIds,
                        interactiveGuideStep,
                        onInteractiveGuideStepChanged
                    ) {
                        // The keys are the holder objects, not the values they hold. Changing a
                        // holder's value does not by itself rebuild the action; only a new holder,
                        // folder, guide step or callback does.
                        FolderClick(
                            folder.value,
                            interactiveGuideStep,
                            onInteractiveGuideStepChanged,
                            currentFolderId,
                            selectedProgramId,
                            expandedFolderIds
                        )
                    },
                    onRestore = remember(restoreFolderId, folder.value) {
                        // Restore, permanent delete, rename, move, properties and trash are each
                        // keyed on their own holder plus the folder, so a replaced folder value
                        // gives the row fresh actions.
                        RestoreFolderAction(folder.value, restoreFolderId)
                    },
                    onPermanentDelete = remember(permanentlyDeleteFolderId, folder.value) {
                        PermanentlyDeleteFolderAction(folder.value, permanentlyDeleteFolderId)
                    },
                    onRename = remember(renameFolderId, folder.value) {
                        RenameFolderAction(folder.value, renameFolderId)
                    },
                    onMove = remember(moveOptionsFolderId, folder.value) {
                        MoveFolderOptionsAction(folder.value, moveOptionsFolderId)
                    },
                    onProperties = remember(folderPropertiesId, folder.value) {
                        FolderPropertiesAction(folder.value, folderPropertiesId)
                    },
                    onTrash = remember(trashFolderId, folder.value) {
                        TrashFolderAction(folder.value, trashFolderId)
                    },
                    onCopy = if (folder.value.kind == LibraryFolderKind.USER &&
                        !tree.isInBuiltInSamples(folder.value.id) &&
                        !tree.isInTrash(folder.value.id)
                    ) {
                        // Copy is offered only for a USER folder that is neither inside the
                        // built-in samples nor in the trash. Any other folder gets null here, and
                        // remember is called only on this branch.
                        remember(copyOptionsFolderId, folder.value) {
                            CopyFolderOptionsAction(folder.value, copyOptionsFolderId)
                        }
                    } else {
                        null
                    },
                    onEmptyTrash = if (folder.value.id == "library-trash") {
                        // Only the folder whose id is "library-trash" gets an empty-trash action.
                        // It needs no folder, so it is keyed on the request holder alone.
                        remember(emptyTrashRequested) { EmptyTrashAction(emptyTrashRequested) }
                    } else {
                        null
                    },
                    multiSelectionMode = multiSelectionMode.value,
                    isSelected = selectedFolderIds.value.contains(folder.value.id),
                    onSelect = remember(
                        tree,
                        selectedProgramId,
                        multiSelectionMode,
                        selectedFolderIds,
                        folder.value
                    ) {
                        // Tap selection and long press take the same inputs and the same keys but
                        // build different action types: FolderToggleClick here and
                        // FolderToggleRepeatClick below.
                        FolderToggleClick(
                            tree,
                            folder.value,
                            selectedProgramId,
                            multiSelectionMode,
                            selectedFolderIds
                        )
                    },
                    onLongPress = remember(
                        tree,
                        selectedProgramId,
                        multiSelectionMode,
                        selectedFolderIds,
                        folder.value
                    ) {
                        FolderToggleRepeatClick(
                            tree,
                            folder.value,
                            selectedProgramId,
                            multiSelectionMode,
                            selectedFolderIds
                        )
                    }
                )
            }

            is ProgramLibraryTreeRow.Program -> {
                // Binds the row as a program; its value carries the id and folderId that decide
                // the options below.
                val program = item as ProgramLibraryTreeRow.Program
                LibraryProgramCard(
                    program = program.value,
                    language = language,
                    selected = if (multiSelectionMode.value) {
                        // In multi-selection mode a row is highlighted when its id is in the
                        // selected set. Otherwise only the single selectedProgramId counts: with
                        // multi-selection off and selectedProgramId equal to "p1", only the row
                        // whose id is "p1" is selected.
                        selectedProgramIds.value.contains(program.value.id)
                    } else {
                        selectedProgramId.value == program.value.id
                    },
                    depth = program.depth,
                    onClick = remember(
                        tree,
                        expandedFolderIds,
                        currentFolderId,
                        query,
                        multiSelectionMode,
                        selectedProgramIds,
                        selectedProgramId,
                        guidedProgramId,
                        interactiveGuideStep,
                        onInteractiveGuideStepChanged,
                        item
                    ) {
                        // The click action is keyed on the query holder and guidedProgramId as
                        // well as the tree and selection holders, and on the whole row item rather
                        // than just the program.
                        SelectProgramClick(
                            tree,
                            guidedProgramId,
                            interactiveGuideStep,
                            onInteractiveGuideStepChanged,
                            expandedFolderIds,
                            currentFolderId,
                            query,
                            multiSelectionMode,
                            selectedProgramIds,
                            selectedProgramId,
                            item
                        )
                    },
                    onSelect = remember(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, item) {
                        LongSelectProgramRowClick(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, item)
                    },
                    onRename = if (program.value.folderId?.let { tree.isWritableProgramDestination(it) } == true) {
                        // folderId?.let { ... } == true is false for a program with no folder. So
                        // rename and move exist only when the folder is known and the tree reports
                        // it as a writable program destination.
                        remember(renameProgramId, item) { RenameProgramRowClick(renameProgramId, item) }
                    } else {
                        null
                    },
                    onMove = if (program.value.folderId?.let { tree.isWritableProgramDestination(it) } == true) {
                        remember(moveOptionsProgramId, item) { MoveOptionsRowClick(moveOptionsProgramId, item) }
                    } else {
                        null
                    },
                    onCopy = if (program.value.folderId?.let { tree.isInTrash(it) } == true) {
                        // Copy is the inverse of restore. A program in the trash loses copy and
                        // gains restore, while a program with a null folderId keeps copy and gets
                        // no restore.
                        null
                    } else {
                        remember(copyOptionsProgramId, item) {
                            CopyOptionsRowClick(copyOptionsProgramId, item)
                        }
                    },
                    onRestore = if (program.value.folderId?.let { tree.isInTrash(it) } == true) {
                        remember(restoreProgramId, item) { RestoreProgramClick(restoreProgramId, item) }
                    } else {
                        null
                    },
                    onDelete = if (program.value.folderId?.let { tree.isInTrash(it) } == true) {
                        // Delete is a three-way choice checked in order. A program in the trash
                        // gets permanent deletion, one inside built-in samples gets null, and
                        // every other program, including one with a null folderId, gets a
                        // move-to-trash action. Because the trash check comes first, a folder
                        // reported as both trash and samples still gets permanent deletion.
                        remember(permanentlyDeleteProgramId, item) {
                            PermanentlyDeleteProgramClick(permanentlyDeleteProgramId, item)
                        }
                    } else if (program.value.folderId?.let { tree.isInBuiltInSamples(it) } == true) {
                        // Built-in samples cannot be moved to the trash.
                        null
                    } else {
                        // Unlike the other program actions, this one is built from program.value
                        // rather than the whole row item, though it is still keyed on the item.
                        remember(trashProgramId, item) { TrashProgramAction(program.value, trashProgramId) }
                    },
                    onPreview = remember(
                        selectedProgramId,
                        previewing,
                        guidedProgramId,
                        interactiveGuideStep,
                        onInteractiveGuideStepChanged,
                        item
                    ) {
                        // Preview is keyed on the previewing holder and the guide inputs, and it
                        // is built for every program row whatever its folder.
                        OpenProgramSwipeActionsAction(
                            item,
                            guidedProgramId,
                            interactiveGuideStep,
                            onInteractiveGuideStepChanged,
                            selectedProgramId,
                            previewing
                        )
                    },
                    multiSelectionMode = multiSelectionMode.value
                )
            }
        }
    }
}
