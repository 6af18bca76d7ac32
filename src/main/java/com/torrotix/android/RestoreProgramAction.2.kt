package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

/**
 * Writes only this row's program id into the shared state.
 */
private class RestoreProgramAction(
    private val program: CncProgram,
    private val restoreProgramId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        restoreProgramId.value = program.id
    }

}
