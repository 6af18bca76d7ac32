/*
 * Builds the body of a view dropdown menu for the path simulation: a row for each of four camera
 * presets, followed by two display toggles. Every preset row writes straight into state owned by
 * the caller (projection, reversal flag, zoom, pan, camera basis, fit basis and custom flag). The
 * simulation view that reads those states then redraws from a fresh preset camera. Choosing a
 * preset, its reversed side or a toggle also closes the menu by clearing
 * projectionMenuExpandedState, but the lock button leaves it open.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.simulation.CameraBasis
import com.torrotix.android.simulation.PathCameraProjection
import com.torrotix.android.simulation.PathProjection
import com.torrotix.android.simulation.SimulationPresentation
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem

/**
 * Takes mutable states rather than plain values so the menu can move the camera in place without
 * returning anything.
 */
@Composable
private fun ColumnScope.ViewMenuContent(
    preferences: AppPreferenceState,
    program: CncProgram,
    showRapidPathState: MutableState<Boolean>,
    projectionState: MutableState<PathProjection>,
    viewDirectionReversedState: MutableState<Boolean>,
    cameraIsCustomState: MutableState<Boolean>,
    isViewRotationLockedState: MutableState<Boolean>,
    cameraBasisState: MutableState<CameraBasis>,
    fitCameraBasisState: MutableState<CameraBasis>,
    pathZoomState: MutableFloatState,
    pathPanState: MutableState<Offset>,
    gestureToolState: MutableState<SimulationGestureTool>,
    projectionMenuExpandedState: MutableState<Boolean>,
    onSimulationShowAxesChanged: (Boolean) -> Unit,
    onSimulationGestureToolChanged: (SimulationGestureTool) -> Unit,
) {
    // The text helper picks the English or Chinese string from the language preference, as do the
    // other labels below.
    Text(
        text(preferences.language, "View Presets", "视角预设"),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = CncColors.secondaryText,
        style = MaterialTheme.typography.labelSmall,
    )
    // Selected and reversed split on the reversal flag, so at most one of them is true for a row,
    // and both are false while the camera is custom, so a freely rotated view highlights no
    // preset. For example, projection XZ, reversed true and custom false mark only the XZ row as
    // reversed. angleLocked ignores the custom flag.
    listOf(PathProjection.XY, PathProjection.XZ, PathProjection.YZ, PathProjection.THREE_D).forEach { preset ->
        SimulationViewPresetRow(
            label = SimulationPresentation.presetLabel(preset, preferences.language.usesEnglish()),
            selected = !cameraIsCustomState.value && preset == projectionState.value && !viewDirectionReversedState.value,
            reversed = !cameraIsCustomState.value && preset == projectionState.value && viewDirectionReversedState.value,
            angleLocked = preset == projectionState.value && isViewRotationLockedState.value,
            language = preferences.language,
            onClick = {
                projectionState.value = preset
                viewDirectionReversedState.value = false
                projectionMenuExpandedState.value = false
                pathZoomState.floatValue = 1f
                pathPanState.value = androidx.compose.ui.geometry.Offset.Zero
                cameraBasisState.value = PathCameraProjection.presetBasis(
                    preset,
                    reversed = false,
                    lathe = program.machineType == MachineType.TURNING,
                )
                fitCameraBasisState.value = cameraBasisState.value
                cameraIsCustomState.value = false
            },
            onRotateClick = {
                projectionState.value = preset
                viewDirectionReversedState.value = true
                projectionMenuExpandedState.value = false
                pathZoomState.floatValue = 1f
                pathPanState.value = androidx.compose.ui.geometry.Offset.Zero
                cameraBasisState.value = PathCameraProjection.presetBasis(
                    preset,
                    reversed = true,
                    lathe = program.machineType == MachineType.TURNING,
                )
                fitCameraBasisState.value = cameraBasisState.value
                cameraIsCustomState.value = false
            },
            onLockToggle = {
                if (projectionState.value == preset) {
                    // On the preset that is already active, the lock only flips, and zoom, pan and
                    // camera stay where the user left them.
                    isViewRotationLockedState.value = !isViewRotationLockedState.value
                } else {
                    // On any other preset, the lock switches to that preset unreversed and locks
                    // it at once, resetting zoom to 1 and pan to zero just as a plain click does.
                    projectionState.value = preset
                    viewDirectionReversedState.value = false
                    isViewRotationLockedState.value = true
                    pathZoomState.floatValue = 1f
                    pathPanState.value = androidx.compose.ui.geometry.Offset.Zero
                    // The basis depends on whether the program is a turning program, so the same
                    // preset can face differently on a lathe.
                    cameraBasisState.value = PathCameraProjection.presetBasis(
                        preset,
                        reversed = false,
                        lathe = program.machineType == MachineType.TURNING,
                    )
                    // Keeps the fit basis equal to the new preset basis, so both start from the
                    // same orientation.
                    fitCameraBasisState.value = cameraBasisState.value
                    cameraIsCustomState.value = false
                }
                // A locked view angle cannot stay in rotate mode, so fall back to the plain gesture tool.
                if (isViewRotationLockedState.value && gestureToolState.value == SimulationGestureTool.ROTATE) {
                    // Setting the local state updates the menu at once, and the callback passes
                    // the same choice outward.
                    gestureToolState.value = SimulationGestureTool.GESTURE
                    onSimulationGestureToolChanged(SimulationGestureTool.GESTURE)
                }
            },
        )
    }
    HorizontalDivider()
    Text(
        text(preferences.language, "Display Helpers", "显示辅助"),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = CncColors.secondaryText,
        style = MaterialTheme.typography.labelSmall,
    )
    // The axes flag is not held in state here, so the callback receives the negated current
    // preference and the label reads from preferences.
    CncDropdownMenuItem(
        text = { preferences.ShowAxesLabel() },
        onClick = {
            onSimulationShowAxesChanged(!preferences.simulationShowAxes)
            projectionMenuExpandedState.value = false
        },
    )
    // Unlike the axes toggle, the rapid path flag is flipped directly in the caller's state, with
    // no callback.
    CncDropdownMenuItem(
        text = { preferences.ShowRapidPathLabel(showRapidPathState) },
        onClick = {
            showRapidPathState.value = !showRapidPathState.value
            projectionMenuExpandedState.value = false
        },
    )
}

@Composable
private fun AppPreferenceState.ShowAxesLabel() {
    // Shows fixed text with no checked mark, so the current setting is not visible in the label.
    Text(text(language, "Show XYZ axes", "显示 XYZ"))
}

@Composable
private fun AppPreferenceState.ShowRapidPathLabel(showRapidPathState: MutableState<Boolean>) {
    Text(text(language, "Show rapid path", "显示快移路径"))
}
