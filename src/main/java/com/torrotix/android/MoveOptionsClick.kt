/*
 * Click callback that stores the captured program's id in the shared moveOptionsProgramId state
 * each time it is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class MoveOptionsClick(
    private val program: CncProgram,
    private val moveOptionsProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moveOptionsProgramId.value = program.id
    }
}
