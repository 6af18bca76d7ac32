/*
 * Click handler with the same fields and body as ToggleFolderSelectionAction: it forwards one
 * folder, the tree and the selection state to toggleFolderSelection.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal class ToggleFolderSelectionAction2(
    private val child: CncFolder,
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        // The state holders are the caller's own MutableState objects, so any change made here
        // reaches every composable reading them.
        toggleFolderSelection(
            tree = tree,
            selectedProgramId = selectedProgramId,
            multiSelectionMode = multiSelectionMode,
            selectedFolderIds = selectedFolderIds,
            folder = child
        )
    }

}
