/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads that
 * state know which program's restore was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class RestoreProgramAction(
    private val program: CncProgram,
    private val restoreProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        restoreProgramId.value = program.id
    }
}
