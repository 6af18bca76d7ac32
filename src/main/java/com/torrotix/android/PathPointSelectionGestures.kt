/*
 * Turns taps on the path view into point selection. Each gesture is followed through the Final
 * pass, and it counts as a tap only if no change was consumed, a single finger was used and
 * movement stayed within touch slop. A tap picks the nearest path point within 30 dp by projecting
 * each point through pathViewportOffset with the current zoom, pan and camera basis. It then
 * stores that index and its source line and clears the diagnostic focus. Nothing is handled when
 * static selection is off or a measurement is running, and the points list is read once before
 * gestures start.
 */
package com.torrotix.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.CameraBasis
import com.torrotix.android.simulation.CameraFitReference
import com.torrotix.android.simulation.PathEndpointSelection
import kotlin.math.max

internal suspend fun PointerInputScope.pathPointSelectionGestures(
    allowsStaticPathPointSelection: Boolean,
    isMeasuringPath: MutableState<Boolean>,
    result: MutableState<AnalysisResult?>,
    showRapidPath: MutableState<Boolean>,
    pathFitReference: CameraFitReference,
    program: CncProgram,
    pathZoom: MutableFloatState,
    pathPan: MutableState<Offset>,
    cameraBasis: MutableState<CameraBasis>,
    selectedPathPointIndex: MutableState<Int?>,
    selectedBrowseLine: MutableState<Int?>,
    focusedDiagnosticLine: MutableState<Int?>
) {
    if (!allowsStaticPathPointSelection || isMeasuringPath.value) return
    val points = result.value?.points ?: emptyList()
    awaitEachGesture {
        var tapPosition: Offset? = null
        var dragDistance = 0f
        var usedByGesture = false
        var multiTouch = false
        var event = awaitPointerEvent(PointerEventPass.Final)
        while (true) {
            // Once any change is consumed, the whole gesture is disqualified, even if later events
            // are clean.
            if (event.changes.any { it.isConsumed }) usedByGesture = true
            val pointers = event.changes.filter { it.pressed }
            if (pointers.size > 1) multiTouch = true
            val pointer = event.changes.firstOrNull()
            if (tapPosition == null && pointer?.pressed == true) tapPosition = pointer.position
            if (pointer != null && tapPosition != null) {
                val delta = pointer.position - tapPosition
                // This keeps the largest squared distance from the press point, so it is compared
                // against touchSlop squared; for example, a 5 px by 12 px drift gives 169, which
                // is within a 16 px slop (256).
                dragDistance = max(dragDistance, delta.x * delta.x + delta.y * delta.y)
            }
            // The release event itself is not inspected; the gesture ends once no pointer is pressed.
            if (event.changes.any { it.pressed }) event = awaitPointerEvent(PointerEventPass.Final)
            if (event.changes.none { it.pressed }) break
        }
        val touchSlop = viewConfiguration.touchSlop
        if (!usedByGesture && !multiTouch && tapPosition != null && dragDistance <= touchSlop * touchSlop) {
            val nearestIndex = PathEndpointSelection.nearestIndex(
                points = points,
                tap = tapPosition,
                maximumScreenDistance = 30.dp.toPx(),
                showRapidPath = showRapidPath.value
            ) { point ->
                pathViewportOffset(
                    point = point,
                    fitReference = pathFitReference,
                    fitWidth = size.width,
                    fitHeight = size.height,
                    zoom = pathZoom.floatValue,
                    pan = pathPan.value,
                    basis = cameraBasis.value,
                    orientToSpindleAxis = program.machineType == MachineType.TURNING
                )
            }
            // A null index, meaning no point lies within 30 dp, clears the selection.
            selectedPathPointIndex.value = nearestIndex
            selectedBrowseLine.value = nearestIndex
                ?.let { points[it].sourceLine }
                ?.takeIf { it > 0 }
            focusedDiagnosticLine.value = null
        }
    }
}
