/*
 * Wraps a folder, the library tree and three shared selection states into a no-argument function.
 * Each call forwards them to toggleFolderSelection, with the folder passed last. The states are
 * read at call time.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal class ToggleFolderSelection(
    private val child: CncFolder,
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggleFolderSelection(tree, selectedProgramId, multiSelectionMode, selectedFolderIds, child)
}
