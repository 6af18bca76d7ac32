package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram

/**
 * Click handler that passes the captured program's id, with the guide and selection state, to
 * openProgramSwipeActions.
 */
internal class OpenProgramSwipeActionsClick(
    private val program: CncProgram,
    private val guidedProgramId: String?,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val selectedProgramId: MutableState<String?>,
    private val previewing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openProgramSwipeActions(guidedProgramId, interactiveGuideStep, onInteractiveGuideStepChanged, selectedProgramId, previewing, program.id)
}
