/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads that
 * state know which program's rename was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class RenameProgramAction(
    private val program: CncProgram,
    private val renameProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameProgramId.value = program.id
    }
}
