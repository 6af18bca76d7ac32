/*
 * Wraps a program, the guide values and two shared states into a no-argument function that calls
 * openProgramSwipeActions.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

internal class ProgramSwipeActions(
    private val program: CncProgram,
    private val guidedProgramId: String?,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val selectedProgramId: MutableState<String?>,
    private val previewing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only the program's id is passed, not the program itself. The guide id and step are fixed
     * when this object is built, so a later step change needs a new instance.
     */
    override fun invoke() = openProgramSwipeActions(guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, selectedProgramId, previewing, program.id)
}
