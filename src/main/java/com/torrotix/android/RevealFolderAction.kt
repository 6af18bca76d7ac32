/*
 * Click handler that passes one folder's id to revealFolder, together with the library tree and
 * the shared navigation, search, selection and guide state. The class has no logic of its own.
 * Every state holder is passed through unchanged, so revealFolder alone decides what a click
 * changes.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal class RevealFolderAction(
    private val child: CncFolder,
    private val tree: ProgramLibraryTree,
    private val expandedFolderIds: MutableState<Set<String>>,
    private val query: MutableState<String>,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val currentFolderId: MutableState<String>,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val selectedFolderIds: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        // interactiveGuideStep is a plain value fixed when this action is built, so only a newly
        // built action passes on a later step.
        revealFolder(
            tree = tree,
            expandedFolderIds = expandedFolderIds,
            query = query,
            interactiveGuideStep = interactiveGuideStep,
            onInteractiveGuideStepChanged = onInteractiveGuideStepChanged,
            currentFolderId = currentFolderId,
            selectedProgramId = selectedProgramId,
            multiSelectionMode = multiSelectionMode,
            selectedProgramIds = selectedProgramIds,
            selectedFolderIds = selectedFolderIds,
            folderId = child.id
        )
    }

}
