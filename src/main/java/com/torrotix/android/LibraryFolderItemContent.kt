/*
 * Builds one folder card of a lazy library list from an item index, and gives each card action an
 * action object built from the folder, the library tree and the caller's MutableState holders.
 * Those holders are the state that these actions share with other code. Each action object is
 * wrapped in remember, keyed on the inputs it is built from, so recomposing with the same folder
 * and states reuses the same instance. Copy and empty-trash actions are passed only for folders
 * that qualify, and null otherwise.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryTree

/**
 * Renders one folder row of the library list, with its callbacks remembered per folder.
 */
internal class LibraryFolderItemContent(
    private val items: List<CncFolder>,
    private val language: AppLanguage,
    private val tree: ProgramLibraryTree,
    private val programs: List<CncProgram>,
    private val expandedFolderIdsState: MutableState<Set<String>>,
    private val queryState: MutableState<String>,
    private val currentFolderIdState: MutableState<String>,
    private val selectedProgramIdState: MutableState<String?>,
    private val multiSelectionModeState: MutableState<Boolean>,
    private val selectedProgramIdsState: MutableState<Set<String>>,
    private val selectedFolderIdsState: MutableState<Set<String>>,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val restoreFolderIdState: MutableState<String?>,
    private val permanentlyDeleteFolderIdState: MutableState<String?>,
    private val renameFolderIdState: MutableState<String?>,
    private val moveOptionsFolderIdState: MutableState<String?>,
    private val folderPropertiesIdState: MutableState<String?>,
    private val trashFolderIdState: MutableState<String?>,
    private val copyOptionsFolderIdState: MutableState<String?>,
    private val emptyTrashRequestedState: MutableState<Boolean>,
) {
    /**
     * Lets an instance be called like an item-content function with the item scope and index; the
     * scope parameter is not read here.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; any other value throws IndexOutOfBoundsException.
        val folder = items[index]
        val language = language
        val tree = tree
        val programs = programs
        // The path is built from the parent folder id, so it shows where the folder sits rather
        // than including the folder itself.
        LibraryFolderCard(
            folder = folder,
            language = language,
            tree = tree,
            programs = programs,
            folderPath = ProgramLibraryPresentation.path(tree, folder.parentFolderId),
            onOpen = remember(expandedFolderIdsState, tree, queryState, currentFolderIdState, selectedProgramIdState, multiSelectionModeState, selectedProgramIdsState, selectedFolderIdsState, interactiveGuideStep, onInteractiveGuideStepChanged, folder) {
                // The remember keys list every state passed here plus the tree and folder, so a
                // new action is built only when one of them changes.
                RevealFolderAction(folder, tree, expandedFolderIdsState, queryState, interactiveGuideStep, onInteractiveGuideStepChanged, currentFolderIdState, selectedProgramIdState, multiSelectionModeState, selectedProgramIdsState, selectedFolderIdsState)
            },
            onRestore = remember(restoreFolderIdState, folder) { RestoreFolderAction(folder, restoreFolderIdState) },
            onPermanentDelete = remember(permanentlyDeleteFolderIdState, folder) { PermanentlyDeleteFolderAction(folder, permanentlyDeleteFolderIdState) },
            onRename = remember(renameFolderIdState, folder) { RenameFolderAction(folder, renameFolderIdState) },
            onMove = remember(moveOptionsFolderIdState, folder) { MoveOptionsFolderAction(folder, moveOptionsFolderIdState) },
            onProperties = remember(folderPropertiesIdState, folder) { FolderPropertiesAction(folder, folderPropertiesIdState) },
            onTrash = remember(trashFolderIdState, folder) { TrashFolderAction(folder, trashFolderIdState) },
            onCopy = if (folder.kind == LibraryFolderKind.USER && !tree.isInBuiltInSamples(folder.id) && !tree.isInTrash(folder.id)) {
                // Only user folders outside the built-in samples and outside the trash get a copy
                // action; a user folder inside the trash gets null.
                remember(copyOptionsFolderIdState, folder) { CopyOptionsFolderAction(folder, copyOptionsFolderIdState) }
            } else {
                null
            },
            onEmptyTrash = if (folder.id == "library-trash") {
                // Only the folder whose id is "library-trash" gets this action; its key leaves out
                // the folder because the action is not given one.
                remember(emptyTrashRequestedState) { EmptyTrashAction(emptyTrashRequestedState) }
            } else {
                null
            },
            multiSelectionMode = multiSelectionModeState.value,
            isSelected = selectedFolderIdsState.value.contains(folder.id),
            onSelect = remember(tree, selectedProgramIdState, multiSelectionModeState, selectedFolderIdsState, folder) {
                // Tap and long press build the same kind of action with identical keys, so both
                // toggle selection the same way through separate instances.
                ToggleFolderSelectionAction(folder, tree, selectedProgramIdState, multiSelectionModeState, selectedFolderIdsState)
            },
            onLongPress = remember(tree, selectedProgramIdState, multiSelectionModeState, selectedFolderIdsState, folder) {
                ToggleFolderSelectionAction(folder, tree, selectedProgramIdState, multiSelectionModeState, selectedFolderIdsState)
            },
        )
    }
}
