/*
 * Click callback that passes the captured tree and folder, with the shared selection,
 * multi-selection-mode and selected-folder states, to toggleFolderSelection, which does all the
 * work.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal class FolderToggleClick(
    private val tree: ProgramLibraryTree,
    private val child: CncFolder,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggleFolderSelection(tree, selectedProgramId, multiSelectionMode, selectedFolderIds, child)
}
