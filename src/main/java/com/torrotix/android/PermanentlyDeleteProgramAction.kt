/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads that
 * state know which program's permanent deletion was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class PermanentlyDeleteProgramAction(
    private val program: CncProgram,
    private val permanentlyDeleteProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        permanentlyDeleteProgramId.value = program.id
    }
}
