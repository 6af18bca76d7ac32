/*
 * Click callback that hands the captured program, the tree and the shared selection states to
 * longSelectProgram, which does all the work.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

internal class LongSelectProgramClick(
    private val program: CncProgram,
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = longSelectProgram(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, program)
}
