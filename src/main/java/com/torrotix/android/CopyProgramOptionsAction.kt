/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads that
 * state know which program's copy options were requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class CopyProgramOptionsAction(
    private val program: CncProgram,
    private val copyOptionsProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        copyOptionsProgramId.value = program.id
    }
}
