/*
 * Wraps a program, the library tree, the guide values and six shared navigation and selection
 * states into a no-argument click handler that calls selectProgram. The states are read at call
 * time, but the guide id and step are captured when this object is built.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

internal class SelectProgramAction(
    private val program: CncProgram,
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
) : () -> Unit {
    /**
     * The final argument is always false here, so this action never passes true for that
     * selectProgram flag.
     */
    override fun invoke() = selectProgram(tree, guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, expandedFolderIds, currentFolderId, query, multiSelectionMode, selectedProgramIds, selectedProgramId, program, false)
}
