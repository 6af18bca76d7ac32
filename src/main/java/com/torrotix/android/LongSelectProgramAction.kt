/*
 * Wraps a program, the library tree and three shared selection states into a no-argument function.
 * Each call forwards them to longSelectProgram, with the program passed last. The states are read
 * live, not copied, at call time.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree

internal class LongSelectProgramAction(
    private val program: CncProgram,
    private val tree: ProgramLibraryTree,
    private val selectedProgramId: MutableState<String?>,
    private val multiSelectionMode: MutableState<Boolean>,
    private val selectedProgramIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = longSelectProgram(tree, selectedProgramId, multiSelectionMode, selectedProgramIds, program)
}
