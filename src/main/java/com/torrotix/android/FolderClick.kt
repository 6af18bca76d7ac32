/*
 * Handles a tap on a folder by making it the current folder, clearing the single program selection
 * and flipping whether the folder is expanded. Only the folder with id "library-my-programs"
 * advances the interactive guide, and only from the two steps that wait for it to open.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class FolderClick(
    private val child: CncFolder,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val currentFolderId: MutableState<String>,
    private val selectedProgramId: MutableState<String?>,
    private val expandedFolderIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        currentFolderId.value = child.id
        // A program chosen in another folder should not stay selected after moving to this one.
        selectedProgramId.value = null
        // Toggles membership: with {a, b} and child b the result is {a}, and with {a} it is {a,
        // b}.
        expandedFolderIds.value = if (expandedFolderIds.value.contains(child.id)) {
        expandedFolderIds.value - child.id
    } else {
        expandedFolderIds.value + child.id
    }
        // Opening "My Programs" advances the interactive guide to its next step.
        if (child.id == "library-my-programs") when (interactiveGuideStep) {
            InteractiveGuideStep.G71_OPEN_MY_PROGRAMS -> onInteractiveGuideStepChanged(InteractiveGuideStep.G71_SELECT_PROGRAM)
            InteractiveGuideStep.LIBRARY_OPEN_MY_PROGRAMS -> onInteractiveGuideStepChanged(InteractiveGuideStep.LIBRARY_SWIPE)
            else -> Unit
        }
    }
}
