package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

/**
 * Calls toggleFolderSelection with the same arguments as FolderToggleClick, so both
 * triggers have the same effect.
 */
internal class FolderToggleRepeatClick(
    private val tree: ProgramLibraryTree,
    private val child: CncFolder,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggleFolderSelection(tree, selectedProgramId, multiSelectionMode, selectedFolderIds, child)
}
