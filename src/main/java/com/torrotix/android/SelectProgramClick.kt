/*
 * Click callback for a program row in the library tree. It takes the row's program and passes it
 * to selectProgram, along with the tree, the guide state and the caller's expanded-folder,
 * current-folder, query, multi-selection and selection states. The class only holds references, so
 * any changes selectProgram makes go into the caller's own state objects.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.ProgramLibraryTree

internal class SelectProgramClick(
    private val tree: ProgramLibraryTree,
    private val guidedProgramId: String?,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val expandedFolderIds: MutableState<Set<String>>,
    private val currentFolderId: MutableState<String>,
    private val query: MutableState<String>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val selectedProgramId: MutableState<String?>,
    private val row: ProgramLibraryTreeRow,
) : () -> Unit {
    /**
     * The row is cast on each click, so a row that is not a Program row throws here; this handler
     * always passes false as the last argument.
     */
    override fun invoke() = selectProgram(tree, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, expandedFolderIds, currentFolderId, query, multiSelectionMode, selectedProgramIds, selectedProgramId, (row as ProgramLibraryTreeRow.Program).value, false)
}
