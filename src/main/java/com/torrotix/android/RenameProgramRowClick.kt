/*
 * Click callback that takes a library tree row and stores that row's program id in
 * renameProgramId.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState

internal class RenameProgramRowClick(
    private val renameProgramId: MutableState<String?>,
    private val row: ProgramLibraryTreeRow,
) : () -> Unit {
    override fun invoke() {
        // The row must be a Program row, or this cast throws when the row is clicked.
        renameProgramId.value = (row as ProgramLibraryTreeRow.Program).value.id
    }
}
