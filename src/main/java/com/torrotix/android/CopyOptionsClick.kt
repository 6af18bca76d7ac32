/*
 * Click callback that stores the captured program's id in the shared copyOptionsProgramId state
 * each time it is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class CopyOptionsClick(
    private val program: CncProgram,
    private val copyOptionsProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        copyOptionsProgramId.value = program.id
    }
}
