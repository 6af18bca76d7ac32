/*
 * Turns toggling a child folder's selection into a no-argument click action that passes the tree,
 * the selection states and the child to toggleFolderSelection.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree

internal fun ToggleChildFolderAction(child: CncFolder, tree: ProgramLibraryTree, selectedProgramIdState: MutableState<String?>, multiSelectionModeState: MutableState<Boolean>, selectedFolderIdsState: MutableState<Set<String>>): () -> Unit = { toggleFolderSelection(tree, selectedProgramIdState, multiSelectionModeState, selectedFolderIdsState, child) }
