/*
 * A no-argument callback that, when run, opens swipe actions for one captured program row, passing
 * on the guide step, its change handler and the two shared Compose states it was built with.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState

internal class OpenProgramSwipeActionsAction(
    private val row: ProgramLibraryTreeRow,
    private val guidedProgramId: String?,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val selectedProgramId: MutableState<String?>,
    private val previewing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The row must be a Program row, since the cast fails on any other kind; only that
        // program's id reaches openProgramSwipeActions.
        openProgramSwipeActions(
            guidedProgramId,
            interactiveGuideStep,
            onInteractiveGuideStepChanged,
            selectedProgramId,
            previewing,
            (row as ProgramLibraryTreeRow.Program).value.id
        )
    }
}
