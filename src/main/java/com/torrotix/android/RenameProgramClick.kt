/*
 * Click callback that stores the captured program's id in the shared renameProgramId state each
 * time it is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class RenameProgramClick(
    private val program: CncProgram,
    private val renameProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameProgramId.value = program.id
    }
}
