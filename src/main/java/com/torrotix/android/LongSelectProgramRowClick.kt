/*
 * Click callback that works like LongSelectProgramClick, but gets the program from a library tree
 * row instead of capturing it directly.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.ProgramLibraryTree

internal class LongSelectProgramRowClick(
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
    private val row: ProgramLibraryTreeRow,
) : () -> Unit {
    /**
     * The row is cast on each click, so a row that is not a Program row throws here.
     */
    override fun invoke() = longSelectProgram(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, (row as ProgramLibraryTreeRow.Program).value)
}
