/*
 * Click handler that forwards one folder, the library tree and the shared single- and
 * multi-selection state to toggleFolderSelection, which decides the resulting selection.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal class ToggleFolderSelectionAction(
    private val child: CncFolder,
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        // The whole folder object is passed, not just its id as in the copy, move and reveal
        // actions.
        toggleFolderSelection(
            tree = tree,
            selectedProgramId = selectedProgramId,
            multiSelectionMode = multiSelectionMode,
            selectedFolderIds = selectedFolderIds,
            folder = child
        )
    }

}
