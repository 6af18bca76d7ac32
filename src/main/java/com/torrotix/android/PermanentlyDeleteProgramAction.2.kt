package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

/**
 * Writes only this row's program id; no other state changes.
 */
private class PermanentlyDeleteProgramAction(
    private val program: CncProgram,
    private val permanentlyDeleteProgramId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        permanentlyDeleteProgramId.value = program.id
    }

}
