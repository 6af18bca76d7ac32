package com.torrotix.android

import androidx.compose.runtime.MutableState

private class TrashProgramAction(
    private val row: ProgramLibraryTreeRow,
    private val trashProgramId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only Program rows are valid here; any other row fails the cast.
        trashProgramId.value = (row as ProgramLibraryTreeRow.Program).value.id
    }
}
