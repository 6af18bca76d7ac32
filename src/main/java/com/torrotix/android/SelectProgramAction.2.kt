package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

/**
 * Click handler for one program row. It bundles the row's program with the guide and selection
 * state that selectProgram needs.
 */
private class SelectProgramAction(
    private val program: CncProgram,
    private val tree: ProgramLibraryTree,
    private val guidedProgramId: String,
    private val interactiveGuideStep: InteractiveGuideStep,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val expandedFolderIds: MutableState<Set<String>>,
    private val currentFolderId: MutableState<String?>,
    private val query: MutableState<String>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val selectedProgramId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // The arguments are positional, and several share the same MutableState type, so any
        // reordering must match selectProgram's parameters exactly. The trailing false is fixed
        // for every row.
        selectProgram(
            tree,
            guidedProgramId,
            interactiveGuideStep,
            onInteractiveGuideStepChanged,
            expandedFolderIds,
            currentFolderId,
            query,
            multiSelectionMode,
            selectedProgramIds,
            selectedProgramId,
            program,
            false
        )
    }

}
