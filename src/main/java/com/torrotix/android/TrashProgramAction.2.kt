package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

/**
 * Writes only this row's program id into the shared state.
 */
private class TrashProgramAction(
    private val program: CncProgram,
    private val trashProgramId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        trashProgramId.value = program.id
    }

}
