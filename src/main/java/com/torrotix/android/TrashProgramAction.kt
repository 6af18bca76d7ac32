package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

/**
 * Only records the program id; nothing is trashed by this call.
 */
internal class TrashProgramAction(
    private val program: CncProgram,
    private val trashProgramId: MutableState<String?>,
) : () -> Unit {
    /** The tree list's form: only Program rows are valid here; any other row fails the cast. */
    constructor(row: ProgramLibraryTreeRow, trashProgramId: MutableState<String?>) :
        this((row as ProgramLibraryTreeRow.Program).value, trashProgramId)

    override fun invoke() {
        trashProgramId.value = program.id
    }
}
