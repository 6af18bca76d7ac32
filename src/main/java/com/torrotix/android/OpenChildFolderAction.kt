/*
 * Turns opening a child folder into a no-argument click action that passes child.id, together with
 * the caller's guide step, its callback, current folder and selection states, to openFolder.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * The states are captured by reference, so openFolder sees their values at click time.
 */
internal fun OpenChildFolderAction(child: CncFolder, interactiveGuideStep: InteractiveGuideStep?, onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit, currentFolderIdState: MutableState<String>, selectedProgramIdState: MutableState<String?>, multiSelectionModeState: MutableState<Boolean>, selectedProgramIdsState: MutableState<Set<String>>, selectedFolderIdsState: MutableState<Set<String>>): () -> Unit = { openFolder(interactiveGuideStep, onInteractiveGuideStepChanged, currentFolderIdState, selectedProgramIdState, multiSelectionModeState, selectedProgramIdsState, selectedFolderIdsState, child.id) }
