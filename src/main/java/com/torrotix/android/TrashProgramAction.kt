/*
 * Stores the program's id into a shared nullable state on each call, letting whoever reads it know
 * which program should be trashed.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class TrashProgramAction(
    private val program: CncProgram,
    private val trashProgramId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        trashProgramId.value = program.id
    }
}
