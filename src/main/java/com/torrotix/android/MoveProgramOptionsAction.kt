/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads that
 * state know which program's move options were requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class MoveProgramOptionsAction(
    private val program: CncProgram,
    private val moveOptionsProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moveOptionsProgramId.value = program.id
    }
}
