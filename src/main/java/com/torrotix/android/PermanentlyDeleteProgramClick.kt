/*
 * Click callback that takes a library tree row and stores that row's program id in
 * permanentlyDeleteProgramId.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState

internal class PermanentlyDeleteProgramClick(
    private val permanentlyDeleteProgramId: MutableState<String?>,
    private val row: ProgramLibraryTreeRow,
) : () -> Unit {
    override fun invoke() {
        // The row must be a Program row, or this cast throws when the row is clicked.
        permanentlyDeleteProgramId.value = (row as ProgramLibraryTreeRow.Program).value.id
    }
}
