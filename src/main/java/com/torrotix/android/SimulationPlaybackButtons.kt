/*
 * Lays out four equal-size icon buttons in a row that control simulation playback: reset, step to
 * the previous block, step to the next block, and play or pause. The composable keeps no state of
 * its own; each click only writes to state holders owned by the caller, whose observers move the
 * playback. Every click also clears the focused diagnostic, the browse selection and the selected
 * path point, and sets follow-program mode, so the view tracks playback again. All buttons are
 * disabled when there is no active timeline or when blocking errors exist.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.torrotix.android.simulation.SimulationPlaybackTimeline

@Composable
internal fun SimulationPlaybackButtons(
    simulationPlaybackButtonSpacing: androidx.compose.ui.unit.Dp,
    activeTimeline: SimulationPlaybackTimeline?,
    hasBlockingErrors: Boolean,
    simulationPlaybackButtonSize: androidx.compose.ui.unit.Dp,
    followProgramPlayback: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    singleBlockDestination: MutableState<Int?>,
    singleBlockOrdinal: MutableState<Int?>,
    playbackTouched: MutableState<Boolean>,
    focusedDiagnosticLine: MutableState<Int?>,
    selectedBrowseLine: MutableState<Int?>,
    selectedPathPointIndex: MutableState<Int?>,
    progress: MutableFloatState,
    preferences: AppPreferenceState,
    showingSimulationSafetyNotice: MutableState<Boolean>,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(simulationPlaybackButtonSpacing),
    ) {
        // The timeline is one of the remember keys of the step buttons, so a new timeline object
        // rebuilds their click lambdas and later clicks query it rather than a stale one.
        val timeline = activeTimeline
        val blocked = hasBlockingErrors
        val buttonSize = simulationPlaybackButtonSize
        IconButton(
            onClick = remember(followProgramPlayback, playing, singleBlockDestination, singleBlockOrdinal, playbackTouched, focusedDiagnosticLine, selectedBrowseLine, selectedPathPointIndex, progress) { {
                // Reset stops playback, drops any pending single-block target and marks playback
                // as untouched, with progress back at 0.
                followProgramPlayback.value = true
                playing.value = false
                singleBlockDestination.value = null
                singleBlockOrdinal.value = null
                playbackTouched.value = false
                focusedDiagnosticLine.value = null
                selectedBrowseLine.value = null
                selectedPathPointIndex.value = null
                progress.floatValue = 0f
            } },
            modifier = Modifier.size(buttonSize),
            enabled = timeline != null && !blocked,
        ) {
            ResetPlaybackIcon(preferences)
        }
        // Stepping back first stops playback and clears the old target, then asks the timeline for
        // the neighbouring block in direction -1 from the current block ordinal and progress.
        IconButton(
            onClick = remember(playing, singleBlockDestination, playbackTouched, focusedDiagnosticLine, selectedBrowseLine, selectedPathPointIndex, followProgramPlayback, timeline, singleBlockOrdinal, progress) { {
                playing.value = false
                singleBlockDestination.value = null
                playbackTouched.value = true
                focusedDiagnosticLine.value = null
                selectedBrowseLine.value = null
                selectedPathPointIndex.value = null
                followProgramPlayback.value = true
                // When a target comes back, its ordinal becomes the destination and playing
                // restarts so playback can run to that block; when null comes back, playback stays
                // stopped with no destination.
                timeline?.adjacentSingleBlockTarget(
                    currentOrdinal = singleBlockOrdinal.value,
                    progress = progress.floatValue,
                    direction = -1,
                )?.let { target ->
                    singleBlockDestination.value = target.ordinal
                    playing.value = true
                }
            } },
            modifier = Modifier.size(buttonSize),
            enabled = timeline != null && !blocked,
        ) {
            PreviousBlockIcon(preferences)
        }
        // Same sequence as the previous-block button, but with direction 1.
        IconButton(
            onClick = remember(playing, singleBlockDestination, playbackTouched, focusedDiagnosticLine, selectedBrowseLine, selectedPathPointIndex, followProgramPlayback, timeline, singleBlockOrdinal, progress) { {
                playing.value = false
                singleBlockDestination.value = null
                playbackTouched.value = true
                focusedDiagnosticLine.value = null
                selectedBrowseLine.value = null
                selectedPathPointIndex.value = null
                followProgramPlayback.value = true
                timeline?.adjacentSingleBlockTarget(
                    currentOrdinal = singleBlockOrdinal.value,
                    progress = progress.floatValue,
                    direction = 1,
                )?.let { target ->
                    singleBlockDestination.value = target.ordinal
                    playing.value = true
                }
            } },
            modifier = Modifier.size(buttonSize),
            enabled = timeline != null && !blocked,
        ) {
            NextBlockIcon(preferences)
        }
        // Besides the shared checks, this button needs a positive total distance, so an empty path
        // cannot be played.
        IconButton(
            onClick = remember(followProgramPlayback, focusedDiagnosticLine, selectedBrowseLine, selectedPathPointIndex, playing, singleBlockDestination, preferences, showingSimulationSafetyNotice, progress, singleBlockOrdinal, playbackTouched, interactiveGuideStep, onInteractiveGuideStepChanged) { {
                followProgramPlayback.value = true
                focusedDiagnosticLine.value = null
                selectedBrowseLine.value = null
                selectedPathPointIndex.value = null
                // Toggles playback; starting requires the safety notice to have been accepted.
                if (playing.value) {
                    // Clearing the destination too cancels any single-block step that was still
                    // running, not just the playback.
                    playing.value = false
                    singleBlockDestination.value = null
                } else if (!preferences.acceptedSimulationSafetyNotice) {
                    // This branch only raises the notice; playing stays false, so this click does
                    // not start playback.
                    showingSimulationSafetyNotice.value = true
                } else {
                    // Progress of 1 or more means the run has ended; resetting it to 0 makes play
                    // restart from the beginning, for example 1.0 becomes 0 before playing is set.
                    if (progress.floatValue >= 1f) {
                        progress.floatValue = 0f
                    }
                    // Clearing the block ordinal and destination makes this a continuous run
                    // rather than a single-block step.
                    singleBlockOrdinal.value = null
                    singleBlockDestination.value = null
                    playbackTouched.value = true
                    playing.value = true
                    // Pressing play while the guide is on its G71 run step ends the guide by
                    // reporting a null step.
                    if (interactiveGuideStep == InteractiveGuideStep.G71_RUN) {
                        onInteractiveGuideStepChanged(null)
                    }
                }
            } },
            modifier = Modifier.size(buttonSize),
            enabled = timeline != null && !blocked && timeline.totalDistance > 0f,
        ) {
            PlayPauseIcon(preferences, playing)
        }
    }
}
