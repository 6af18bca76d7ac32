/*
 * Draws the folder card for one index of a lazy list, passing the card the library tree, the
 * program list and one callback per card action. Each callback is an action object built from the
 * folder and the mutable state holders it is given, so card events go through states that the
 * caller supplies and shares with other rows. Callbacks are cached with remember, keyed on the
 * folder and on every value the action receives, so a recomposition with the same inputs reuses
 * the same instances. Copy and empty-trash are passed as null when the folder does not qualify.
 * The selection highlight and multi-selection flag are read from state on each composition.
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

// Renders one folder row of the library list, wiring each card action to the screen state.
internal class LibraryFolderItem(
    private val items: List<CncFolder>,
    private val language: AppLanguage,
    private val tree: ProgramLibraryTree,
    private val programs: List<CncProgram>,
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
     * The index must lie in 0 until items.size, because items[it] throws for any other index. The
     * lazy scope parameter is taken but not read here.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int
    ) {
        val folder = items[it]
        // isSelected and multiSelectionMode read the state values here, so a change to
        // selectedFolderIdsState or multiSelectionModeState recomposes this row and updates the
        // card.
        LibraryFolderCard(
            folder = folder,
            language = language,
            tree = tree,
            programs = programs,
            onOpen = remember(
                currentFolderIdState,
                selectedProgramIdState,
                multiSelectionModeState,
                selectedProgramIdsState,
                selectedFolderIdsState,
                interactiveGuideStep,
                onInteractiveGuideStepChanged,
                folder
            ) {
                // The remember keys match the arguments passed here, so a change to any of them,
                // such as a new interactiveGuideStep, builds a fresh action instead of keeping one
                // that holds old values.
                OpenChildFolderAction(
                    folder,
                    interactiveGuideStep,
                    onInteractiveGuideStepChanged,
                    currentFolderIdState,
                    selectedProgramIdState,
                    multiSelectionModeState,
                    selectedProgramIdsState,
                    selectedFolderIdsState
                )
            },
            onRestore = remember(
                restoreFolderIdState,
                folder
            ) { RestoreFolderAction(folder, restoreFolderIdState) },
            onPermanentDelete = remember(
                permanentlyDeleteFolderIdState,
                folder
            ) {
                PermanentlyDeleteFolderAction(
                    folder,
                    permanentlyDeleteFolderIdState
                )
            },
            onRename = remember(
                renameFolderIdState,
                folder
            ) { RenameFolderAction(folder, renameFolderIdState) },
            onMove = remember(
                moveOptionsFolderIdState,
                folder
            ) { MoveFolderOptionsAction(folder, moveOptionsFolderIdState) },
            onProperties = remember(
                folderPropertiesIdState,
                folder
            ) { FolderPropertiesAction(folder, folderPropertiesIdState) },
            onTrash = remember(
                trashFolderIdState,
                folder
            ) { TrashFolderAction(folder, trashFolderIdState) },
            onCopy = if ((folder.kind == LibraryFolderKind.USER) && !tree.isInBuiltInSamples(
                    folder.id
                ) && !tree.isInTrash(folder.id)
            ) {
                // Copy is offered only for a USER folder outside the built-in samples and outside
                // the trash, so a user folder that has been moved to the trash gets null. Because
                // this remember sits inside a branch, its cached action is dropped when the
                // condition turns false and is rebuilt when it turns true again.
                remember(
                    copyOptionsFolderIdState,
                    folder
                ) {
                    CopyFolderOptionsAction(folder, copyOptionsFolderIdState)
                }
            } else {
                null
            },
            onEmptyTrash = if (folder.id == "library-trash") remember(
                emptyTrashRequestedState
            ) {
                // Only the folder whose id is "library-trash" gets this callback, and every other
                // folder gets null. The key omits folder because the action does not take it.
                EmptyTrashAction(
                    emptyTrashRequestedState
                )
            } else null,
            isSelected = selectedFolderIdsState.value.contains(folder.id),
            onSelect = remember(
                tree,
                selectedProgramIdState,
                multiSelectionModeState,
                selectedFolderIdsState,
                folder
            ) {
                // onSelect and onLongPress get the same arguments but different action types, and
                // tree is part of both keys, so a new tree rebuilds both actions.
                ToggleChildFolderAction(
                    folder,
                    tree,
                    selectedProgramIdState,
                    multiSelectionModeState,
                    selectedFolderIdsState
                )
            },
            onLongPress = remember(
                tree,
                selectedProgramIdState,
                multiSelectionModeState,
                selectedFolderIdsState,
                folder
            ) {
                ToggleFolderSelection(
                    folder,
                    tree,
                    selectedProgramIdState,
                    multiSelectionModeState,
                    selectedFolderIdsState
                )
            },
            multiSelectionMode = multiSelectionModeState.value
        )
    }
}
