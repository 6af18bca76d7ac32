/*
 * Builds the body of the simulation screen inside a BoxWithConstraints. From top to bottom it
 * draws a toolbar (projection, Fit, gesture tools, zoom, Measure and a More menu), the 3D path
 * viewport beside a program listing, a seek slider, and a bottom row with a speed slider and
 * playback buttons. Dialogs and guide coachmarks are drawn over all of it. Nearly all state
 * belongs to the caller and arrives as MutableState objects, and local vars delegate to them, so
 * every assignment here writes straight back to the caller. Controls cooperate by clearing each
 * other's state: seeking or resetting drops follow mode, single-block targets and selections.
 * Playback starts only after the safety prompt is accepted.
 */
package com.torrotix.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.references.ReferenceWorkspace
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.CameraBasis
import com.torrotix.android.simulation.PathCameraProjection
import com.torrotix.android.simulation.PathPoint
import com.torrotix.android.simulation.PathProjection
import com.torrotix.android.simulation.SimulationAnalysisProgress
import com.torrotix.android.simulation.SimulationPathDisplayMode
import com.torrotix.android.simulation.SimulationPathLoadEstimate
import com.torrotix.android.simulation.SimulationPlaybackSample
import com.torrotix.android.simulation.SimulationPlaybackTimeline
import com.torrotix.android.simulation.SimulationStatistics
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.cncBackChevronIcon
import com.torrotix.android.ui.cncSimulationEllipsisIcon
import com.torrotix.android.ui.cncSimulationHandIcon
import com.torrotix.android.ui.cncSimulationPanIcon
import com.torrotix.android.ui.cncSimulationRotate3dIcon
import com.torrotix.android.ui.cncSimulationRulerIcon
import com.torrotix.android.ui.cncSimulationViewfinderIcon
import com.torrotix.android.ui.cncSimulationZoomInIcon
import com.torrotix.android.ui.cncSimulationZoomOutIcon
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Sizes the layout from the constraints' maxWidth and maxHeight and wires each control to the
 * hoisted states it is given. User actions that leave this screen or change the system go out
 * through callbacks such as onDone, onEdit, onSelectSystem and onSimulationGestureToolChanged.
 * Everything else is done by writing to the passed states, so the caller sees every change on its
 * next recomposition.
 */
@Composable
internal fun BoxWithConstraintsScope.SimulationScreenContent(
    preferences: AppPreferenceState,
    onDismissSimulationGestureHint: () -> Unit,
    showingGestureHintState: MutableState<Boolean>,
    showingSimulationSafetyNoticeState: MutableState<Boolean>,
    onAcceptSimulationSafetyNotice: () -> Unit,
    followProgramPlaybackState: MutableState<Boolean>,
    progressState: MutableFloatState,
    playbackTouchedState: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit,
    program: CncProgram,
    timeline: SimulationPlaybackTimeline?,
    fullScreenPathState: MutableState<Boolean>,
    onDone: () -> Unit,
    pathZoomState: MutableFloatState,
    pathPanState: MutableState<Offset>,
    fitCameraBasisState: MutableState<CameraBasis>,
    cameraBasisState: MutableState<CameraBasis>,
    isMeasuringPathState: MutableState<Boolean>,
    gestureToolState: MutableState<SimulationGestureTool>,
    onSimulationGestureToolChanged: (SimulationGestureTool) -> Unit,
    measurementStartIndexState: MutableState<Int?>,
    measurementEndIndexState: MutableState<Int?>,
    singleBlockDestinationState: MutableState<Int?>,
    projectionMenuExpandedState: MutableState<Boolean>,
    projectionState: MutableState<PathProjection>,
    cameraIsCustomState: MutableState<Boolean>,
    onSimulationShowAxesChanged: (Boolean) -> Unit,
    showRapidPathState: MutableState<Boolean>,
    viewDirectionReversedState: MutableState<Boolean>,
    isViewRotationLockedState: MutableState<Boolean>,
    simulationMoreExpanded: MutableState<Boolean>,
    precisionDraftUsesAutomaticState: MutableState<Boolean>,
    customArcStepLengthMmState: MutableState<Double?>,
    precisionDraftStepState: MutableFloatState,
    rapidFeedDraftState: MutableState<String>,
    rapidFeedRateState: MutableFloatState,
    axisSizeDraftState: MutableFloatState,
    toolMarkerSizeDraftState: MutableFloatState,
    measurementMarkerSizeDraftState: MutableFloatState,
    programFontSizeDraftState: MutableFloatState,
    hudFontSizeDraftState: MutableFloatState,
    simulationSettingsPageState: MutableState<SimulationSettingsPage?>,
    showingSimulationSettingsState: MutableState<Boolean>,
    showingToolCompensationState: MutableState<Boolean>,
    pathDisplayModeState: MutableState<SimulationPathDisplayMode>,
    showingStatisticsState: MutableState<Boolean>,
    statistics: SimulationStatistics?,
    hasBlockingErrors: Boolean,
    resultState: MutableState<AnalysisResult?>,
    showingExportFailureState: MutableState<Boolean>,
    context: Context,
    onSelectSystem: (Controller, MachineType) -> Unit,
    allowsStaticPathPointSelection: Boolean,
    selectedPathPointIndexState: MutableState<Int?>,
    selectedBrowseLineState: MutableState<Int?>,
    focusedDiagnosticLineState: MutableState<Int?>,
    selectedPathPoint: PathPoint?,
    sample: SimulationPlaybackSample?,
    displayedSourceLine: Int?,
    displayedProgramSource: String,
    referenceProgram: CncProgram?,
    repository: ProgramRepository,
    hasReferenceAccess: () -> Boolean,
    onReferenceAccessRequired: () -> Unit,
    onSelectProgram: (String) -> Unit,
    presentedSourceProgramNameState: MutableState<String?>,
    pathLoadEstimate: SimulationPathLoadEstimate,
    analysisProgressState: MutableState<SimulationAnalysisProgress?>,
    analysisElapsedSecondsState: MutableDoubleState,
    analysisCancelledState: MutableState<Boolean>,
    referenceAnchorRootState: MutableFloatState,
    singleBlockOrdinalState: MutableState<Int?>,
    referencePathRootState: MutableFloatState,
    onEdit: () -> Unit,
    panelState: MutableState<SimulationPanel>,
    programMenuExpandedState: MutableState<Boolean>,
    displayedProgramTitle: String,
    folderDisplayName: String,
    libraryPrograms: List<CncProgram>,
    programValue: TextFieldValue,
    simulationProgramListState: LazyListState,
    stopMarkedLinesState: MutableState<Set<Int>>,
    lastPausedStopLineState: MutableState<Int?>,
    variableQueryState: MutableState<String>,
    playbackSpeedState: MutableFloatState,
) {
    // These vars use property delegation. Reading one reads the caller's State, and assigning one
    // sets it, which recomposes every reader of that state, including readers outside this
    // function.
    var showingGestureHint by showingGestureHintState
    var showingSimulationSafetyNotice by showingSimulationSafetyNoticeState
    var followProgramPlayback by followProgramPlaybackState
    var progress by progressState
    var playbackTouched by playbackTouchedState
    var playing by playingState
    var fullScreenPath by fullScreenPathState
    var pathZoom by pathZoomState
    var pathPan by pathPanState
    var fitCameraBasis by fitCameraBasisState
    var cameraBasis by cameraBasisState
    var isMeasuringPath by isMeasuringPathState
    var gestureTool by gestureToolState
    var measurementStartIndex by measurementStartIndexState
    var measurementEndIndex by measurementEndIndexState
    var singleBlockDestination by singleBlockDestinationState
    var projectionMenuExpanded by projectionMenuExpandedState
    var projection by projectionState
    var cameraIsCustom by cameraIsCustomState
    var showRapidPath by showRapidPathState
    // Declared as val, so this body only reads the rotation lock. The lock disables the Rotate
    // button and passes a null rotate callback to the viewport.
    val isViewRotationLocked by isViewRotationLockedState
    var precisionDraftUsesAutomatic by precisionDraftUsesAutomaticState
    var customArcStepLengthMm by customArcStepLengthMmState
    var precisionDraftStep by precisionDraftStepState
    var rapidFeedDraft by rapidFeedDraftState
    var rapidFeedRate by rapidFeedRateState
    var simulationSettingsPage by simulationSettingsPageState
    var showingSimulationSettings by showingSimulationSettingsState
    var showingStatistics by showingStatisticsState
    // The analysis result is also read-only here. While it is null, the path reference is built
    // from an empty point list and the gesture hint stays hidden.
    val result by resultState
    var selectedPathPointIndex by selectedPathPointIndexState
    var selectedBrowseLine by selectedBrowseLineState
    var focusedDiagnosticLine by focusedDiagnosticLineState
    var singleBlockOrdinal by singleBlockOrdinalState
    var playbackSpeed by playbackSpeedState

    // The toolbar row is the control size plus 10 dp. For example, a 36 dp control gives a 46 dp
    // row.
    val controlSize = adaptiveSimulationControlSize()
    val rowHeight = 10.dp + controlSize
    // Viewports narrower than 360 dp tighten the toolbar gaps from 5 dp to 3 dp.
    val rowSpacing = when { maxWidth < 360.dp -> 3.dp; else -> 5.dp }
    val compactHeight = maxHeight < 500.dp
    val panelMinHeight = minOf(maxHeight * 0.72f, 360.dp)
    val panelMaxHeight = maxOf(maxHeight * 0.45f, maxHeight * 0.68f)
    // The panel height is 55% of maxHeight, raised to panelMinHeight and then capped at
    // panelMaxHeight. At 800 dp: min(576, 360) = 360, max(360, 544) = 544, and min(max(440, 360),
    // 544) = 440 dp. At 400 dp: the minimum is 288 and the cap is 272, so the result is 272 dp.
    val panelHeight = minOf(maxOf(maxHeight * 0.55f, panelMinHeight), panelMaxHeight)
    // The bottom row is 20% taller than the toolbar row, so a 46 dp row gives 55.2 dp.
    val bottomButtonHeight = rowHeight * 1.20f
    // The playback group holds four buttons and three gaps; the gap scales
    // with the viewport width.
    val leftGroupSpacing = when {
        maxWidth >= 600.dp -> 10.dp
        maxWidth < 360.dp -> 4.dp
        else -> 6.dp
    }
    // Each playback button is 6 dp less than the bottom row height, but never below 28 dp. For
    // example, 55.2 dp gives 49.2 dp buttons.
    val leftGroupButtonWidth = (bottomButtonHeight - 6.dp).coerceAtLeast(28.dp)
    // With 49.2 dp buttons and a 6 dp gap this comes to 196.8 + 18 = 214.8 dp.
    val leftGroupWidth = leftGroupButtonWidth * 4 + leftGroupSpacing * 3
    // The speed group gets what is left after the 16 dp of row padding, the playback group and the
    // 8 dp gap between the groups, clamped to 0–280 dp. At a 400 dp width: 400 − 16 − 214.8 − 8 =
    // 161.2 dp. On very narrow screens it can shrink to zero.
    val rightGroupWidth = ((maxWidth - 16.dp) - leftGroupWidth - 8.dp).coerceAtLeast(0.dp).coerceAtMost(280.dp)

    // The vertical order is: toolbar, divider, viewport and panel (taking all remaining height
    // through weight), the 43 dp seek strip, then the bottom button row.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .background(CncColors.canvas)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(rowSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In full screen, the back chevron only leaves full screen. onDone is called only when
            // the path is not full screen. The label switches to match.
            SimulationToolbarIconButton(cncBackChevronIcon, text(preferences.language, if (fullScreenPath) "Exit Full Screen" else "Back to Program Library", if (fullScreenPath) "退出全屏" else "返回程序库"), tint = CncColors.accent, iconSize = 22.dp) { if (fullScreenPath) fullScreenPath = false else onDone() }
            Box {
                // The projection chip opens the menu below it. Its label reads "Custom" once the
                // camera has been rotated by hand; otherwise it shows the enum name of the current
                // projection.
                Surface(
                    onClick = { projectionMenuExpanded = true },
                    modifier = Modifier.size(controlSize),
                    shape = RoundedCornerShape(7.dp),
                    color = CncColors.accent.copy(alpha = 0.10f),
                ) {
                    Box(Modifier.size(controlSize), contentAlignment = Alignment.Center) {
                        Text(
                            if (cameraIsCustom) text(preferences.language, "Custom", "自定义") else projection.name,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black,
                            color = CncColors.accent,
                            maxLines = 1,
                        )
                    }
                }
                DropdownMenu(
                    expanded = projectionMenuExpanded, onDismissRequest = { projectionMenuExpanded = false },
                    offset = DpOffset(0.dp, 6.dp), shape = RoundedCornerShape(14.dp), containerColor = CncColors.elevatedSurface, tonalElevation = 0.dp,
                ) {
                    // There is one item per PathProjection entry. Choosing one clears the
                    // custom-camera flag and resets zoom to 1 and pan to zero, so the new
                    // projection starts framed. The check mark appears only when the camera is not
                    // custom and this entry is the current projection.
                    PathProjection.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.name) },
                            trailingIcon = { if (!cameraIsCustom && projection == option) Icon(Icons.Filled.Check, contentDescription = null, tint = CncColors.accent, modifier = Modifier.size(11.dp)) },
                            onClick = {
                                projection = option
                                cameraBasis = PathCameraProjection.presetBasis(option, viewDirectionReversedState.value, program.machineType == MachineType.TURNING)
                                fitCameraBasis = cameraBasis
                                cameraIsCustom = false
                                pathZoom = 1f
                                pathPan = Offset.Zero
                                projectionMenuExpanded = false
                            },
                        )
                    }
                    HorizontalDivider(Modifier.padding(vertical = 3.dp))
                    // Cancel only closes the menu and leaves the projection unchanged.
                    DropdownMenuItem(
                        text = { Text(text(preferences.language, "Cancel", "取消")) },
                        onClick = { projectionMenuExpanded = false },
                    )
                }
            }
            // Fit resets zoom and pan and copies the live camera basis into fitCameraBasis.
            // Because fitCameraBasis is a key of pathReference below, this refits the framing to
            // the orientation currently on screen.
            SimulationToolbarIconButton(cncSimulationViewfinderIcon, text(preferences.language, "Fit View", "适合视图"), selected = true, iconSize = 24.dp) { pathZoom = 1f; pathPan = Offset.Zero; fitCameraBasis = cameraBasis }
            // Each gesture-tool button leaves measurement mode, sets the tool and reports it
            // through the callback. A button shows as selected only if its tool is active and
            // measuring is off, so while measuring none of the three is highlighted.
            SimulationToolbarIconButton(cncSimulationHandIcon, text(preferences.language, "Combined Gesture", "综合手势"), selected = gestureTool == SimulationGestureTool.GESTURE && !isMeasuringPath, iconSize = 19.dp) { isMeasuringPath = false; gestureTool = SimulationGestureTool.GESTURE; onSimulationGestureToolChanged(gestureTool) }
            SimulationToolbarIconButton(cncSimulationPanIcon, text(preferences.language, "Pan", "平移"), selected = gestureTool == SimulationGestureTool.PAN && !isMeasuringPath, iconSize = 24.dp) { isMeasuringPath = false; gestureTool = SimulationGestureTool.PAN; onSimulationGestureToolChanged(gestureTool) }
            // Rotate is disabled while rotation is locked, which matches the viewport getting no
            // rotate callback in that case.
            SimulationToolbarIconButton(cncSimulationRotate3dIcon, text(preferences.language, "Rotate", "旋转"), enabled = !isViewRotationLocked, selected = gestureTool == SimulationGestureTool.ROTATE && !isMeasuringPath, iconSize = 24.dp) { isMeasuringPath = false; gestureTool = SimulationGestureTool.ROTATE; onSimulationGestureToolChanged(gestureTool) }
            // Zoom in multiplies by 1.25, capped at 8. For example: 1 → 1.25 → 1.5625. Nine
            // presses from 1 reach about 7.45, and the tenth clamps to 8.
            SimulationToolbarIconButton(cncSimulationZoomInIcon, text(preferences.language, "Zoom In", "放大"), selected = true, iconSize = 23.dp) { pathZoom = (pathZoom * 1.25f).coerceAtMost(8f) }
            // Zoom out divides by 1.25, floored at 0.35: 1 → 0.8 → 0.64 → 0.512 → 0.4096, and the
            // next step (0.32768) clamps to 0.35. Pinch zoom uses the same 0.35–8 range.
            SimulationToolbarIconButton(cncSimulationZoomOutIcon, text(preferences.language, "Zoom Out", "缩小"), selected = true, iconSize = 23.dp) { pathZoom = (pathZoom / 1.25f).coerceAtLeast(0.35f) }
            // Toggling Measure clears both endpoints in either direction, so an old measurement
            // never survives a toggle. Turning it on also stops playback and drops any
            // single-block destination, so the path does not advance while points are being
            // picked.
            SimulationToolbarIconButton(cncSimulationRulerIcon, text(preferences.language, "Measure", "测量"), selected = true, selectedTint = if (isMeasuringPath) Color(0xFFFF9500) else CncColors.accent, iconSize = 25.dp) { isMeasuringPath = !isMeasuringPath; if (isMeasuringPath) { measurementStartIndex = null; measurementEndIndex = null; playing = false; singleBlockDestination = null } else { measurementStartIndex = null; measurementEndIndex = null } }
            // When the configuration's screen width is 600 dp or more, a weighted spacer pushes
            // More to the right end of the row. On narrower screens More follows Measure directly.
            // This test uses the configuration width, not maxWidth.
            if (LocalConfiguration.current.screenWidthDp >= 600) Spacer(Modifier.weight(1f))
            Box {
                // More opens through the shared simulationMoreExpanded state, and every menu item
                // sets it back to false. The settings items also choose a settings page and show
                // the settings sheet. The lathe and mill items keep the program's controller and
                // change only the machine type.
                SimulationToolbarIconButton(cncSimulationEllipsisIcon, text(preferences.language, "More", "更多"), selected = true, selectedTint = Color(0xFFFF9500), iconSize = 23.dp) { simulationMoreExpanded.value = true }
                // The Automatic item resets customArcStepLengthMm to 0.1, writing it only when it
                // differs. Dragging the precision slider down to 0.05 switches back to Automatic,
                // which then disables the slider. The step is formatted with Locale.US, so it
                // always uses a dot. The feed field keeps only digits, at most five, and clamps
                // the parsed value to 100–50000 without changing the typed text. For example,
                // "12a34567" becomes "12345"; "50" sets the rate to 100 but still shows "50"; an
                // empty field leaves the rate as it was. The slider writes its rounded value back
                // into the text.
                IsolatedSimulationDropdownMenu(
                    expanded = simulationMoreExpanded,
                    content = {
                        with(SimulationDropdownMenuContent(precisionDraftUsesAutomaticState, customArcStepLengthMmState, precisionDraftStepState, rapidFeedDraftState, rapidFeedRateState, axisSizeDraftState, preferences, toolMarkerSizeDraftState, measurementMarkerSizeDraftState, programFontSizeDraftState, hudFontSizeDraftState, simulationSettingsPageState, showingSimulationSettingsState, showingToolCompensationState, pathDisplayModeState, showingStatisticsState, statistics, hasBlockingErrors, resultState, showingExportFailureState, context, program, simulationMoreExpanded, onSelectSystem)) { IsolatedSimulationDropdownMenu() }
                    },
                )
            }
        }
        HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)

        // The fit reference follows the fitted camera basis, not the live one.
        val currentPoints = result?.points
        // The reference is recomputed only when the point list, fitCameraBasis or the machine type
        // changes. Live rotation only changes cameraBasis, so the framing holds until Fit is
        // pressed. A TURNING machine type is passed as a true flag.
        val pathReference = remember(currentPoints, fitCameraBasis, program.machineType) {
            PathCameraProjection.fitReference(
                result?.points.orEmpty(),
                fitCameraBasis,
                program.machineType == MachineType.TURNING,
            )
        }
        // The viewport reads the camera, zoom and pan through rememberUpdatedState, so it gets the
        // latest values on each recomposition while the gesture lambdas write to the hoisted
        // states.
        val referenceBasis by rememberUpdatedState(cameraBasis)
        val referenceZoom by rememberUpdatedState(pathZoom)
        val referencePan by rememberUpdatedState(pathPan)
        // The arguments are: landscape when wider than tall, the full-screen flag, and the panel
        // height less one toolbar row, kept at least 1 dp (440 − 46 = 394 dp in the earlier
        // example). The first lambda draws the viewport; the trailing lambda draws the panel.
        SimulationViewportLayout(
            this@SimulationScreenContent.maxWidth > this@SimulationScreenContent.maxHeight,
            fullScreenPath,
            (panelHeight - rowHeight).coerceAtLeast(1.dp),
            Modifier.weight(1f),
            {
                // The viewport writes back only through these callbacks. Pinch zoom multiplies the
                // current zoom and clamps it to the same 0.35–8 range as the buttons, and pan
                // deltas add up in pathPan. onRotate is null while rotation is locked.
                ThreeDPathView(
                    result = result,
                    zoom = referenceZoom,
                    pan = referencePan,
                    cameraBasis = referenceBasis,
                    reference = pathReference,
                    showAxes = preferences.simulationShowAxes,
                    showRapid = showRapidPath,
                    onPinchZoom = { zoom -> pathZoom = (pathZoom * zoom).coerceIn(0.35f, 8f) },
                    onRotate = if (isViewRotationLocked) null else { basis: CameraBasis ->
                        cameraIsCustom = true
                        // A hand rotation marks the camera as custom, so the chip shows "Custom"
                        // and no projection entry is checked until one is chosen again.
                        cameraBasis = basis
                    },
                    onPan = { delta: Offset -> pathPan += delta },
                    gestureTool = gestureTool,
                    playbackSample = sample,
                    playbackProgress = progress,
                    isMeasuring = isMeasuringPath,
                    measurementStartIndex = measurementStartIndex,
                    measurementEndIndex = measurementEndIndex,
                    selectedPathPointIndex = selectedPathPointIndex,
                    onTapMeasurement = { index ->
                        if (measurementStartIndex == null) {
                            // Measurement taps cycle through three states. The first tap sets the
                            // start, the second sets the end, and a third begins a new measurement
                            // at the tapped point. For example, taps on points 10, 25 and 40 give
                            // (10, none), (10, 25), then (40, none).
                            measurementStartIndex = index
                        } else if (measurementEndIndex == null) {
                            measurementEndIndex = index
                        } else {
                            measurementStartIndex = index
                            measurementEndIndex = null
                        }
                    },
                    isTurningMode = program.machineType == MachineType.TURNING,
                    colors = preferences.simulationColors,
                    modifier = Modifier.fillMaxSize().pointerInput(allowsStaticPathPointSelection, isMeasuringPath, result, showRapidPath, pathReference) {
                        pathPointSelectionGestures(allowsStaticPathPointSelection, isMeasuringPathState, resultState, showRapidPathState, pathReference, program, pathZoomState, pathPanState, cameraBasisState, selectedPathPointIndexState, selectedBrowseLineState, focusedDiagnosticLineState)
                    },
                )
                referenceProgram?.let {
                    ReferenceWorkspace(
                        preferences.language, "simulation", it, repository, hasReferenceAccess, onReferenceAccessRequired,
                        onPause = { playing = false }, onSampleCopied = { copy -> onSelectProgram(copy.id) },
                    )
                }
            },
        ) {
            // The side panel holds the program title with an Edit button, and below it a
            // scrollable listing whose scroll position lives in the caller's list state.
            Column(Modifier.fillMaxSize().background(CncColors.surface)) {
                SimulationViewportContent(rowHeight.value, fullScreenPathState, interactiveGuideStep, onInteractiveGuideStepChanged, onEdit, panelState, program, timeline, preferences, resultState, programMenuExpandedState, displayedProgramTitle, folderDisplayName, libraryPrograms, onSelectProgram, displayedSourceLine, programValue, simulationProgramListState, followProgramPlaybackState, focusedDiagnosticLineState, selectedBrowseLineState, selectedPathPointIndexState, playingState, singleBlockDestinationState, progressState, presentedSourceProgramNameState, stopMarkedLinesState, lastPausedStopLineState, variableQueryState).invoke(this)
            }
        }

        Box(
            Modifier
                .fillMaxWidth()
                .height(43.dp)
                .background(CncColors.surface)
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            // Any drag takes manual control. It stops follow mode and playback, drops the
            // single-block destination and ordinal, clears the diagnostic, browse and path-point
            // selections, marks playback as touched, and then sets progress. Follow mode comes
            // back when the drag ends. The slider is enabled only with a timeline, no blocking
            // errors and a positive totalDistance, so a zero-length path cannot be scrubbed.
            IOSSimulationSlider(
                value = progress,
                onValueChange = { value ->
                    followProgramPlayback = false
                    playing = false
                    singleBlockDestination = null
                    singleBlockOrdinal = null
                    playbackTouched = true
                    focusedDiagnosticLine = null
                    selectedBrowseLine = null
                    selectedPathPointIndex = null
                    progress = value
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = timeline != null && !hasBlockingErrors && timeline.totalDistance > 0f,
                onValueChangeFinished = { followProgramPlayback = true },
            )
        }

        // spacedBy with Alignment.End packs both groups against the right edge: the speed group
        // first, then the playback group, with 8 dp between them.
        Row(
            Modifier
                .fillMaxWidth()
                .height(bottomButtonHeight)
                .background(CncColors.surface)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.width(rightGroupWidth).fillMaxHeight(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE5E5EA),
            ) {
                PlaybackSpeedRow(preferences, playbackSpeedState)
            }
            Surface(
                modifier = Modifier.width(leftGroupWidth).fillMaxHeight(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE5E5EA),
            ) {
                SimulationPlaybackButtons(leftGroupSpacing, timeline, hasBlockingErrors, leftGroupButtonWidth, followProgramPlaybackState, playingState, singleBlockDestinationState, singleBlockOrdinalState, playbackTouchedState, focusedDiagnosticLineState, selectedBrowseLineState, selectedPathPointIndexState, progressState, preferences, showingSimulationSafetyNoticeState, interactiveGuideStep, onInteractiveGuideStepChanged)
            }
        }
    }

    // The gesture hint appears only once an analysis result exists. Dismissing it reports outward
    // first and then clears the local flag.
    if (showingGestureHint && result != null) {
        CncSingleActionNoticeDialog(
            text(preferences.language, "View Gestures", "视图手势"),
            AnnotatedString(text(preferences.language, "Use one finger to rotate. Use two fingers to pan and pinch to zoom. Turning views keep rotation locked.", "单指旋转视图；双指平移并捏合缩放。车削视图会锁定旋转。")),
            text(preferences.language, "Understood", "知道了"),
        ) {
            onDismissSimulationGestureHint()
            showingGestureHint = false
        }
    }
    // Dismissing the prompt only hides it. Accepting reports outward, restores follow mode and
    // rewinds to 0 if progress has reached 1, so a finished path plays again from the start. It
    // then marks playback as touched, starts playing, and ends the G71_RUN guide step if that step
    // is active.
    if (showingSimulationSafetyNotice) {
        SimulationSafetyPrompt(preferences.language, { showingSimulationSafetyNotice = false }) {
            onAcceptSimulationSafetyNotice()
            followProgramPlayback = true
            showingSimulationSafetyNotice = false
            if (progress >= 1f) progress = 0f
            playbackTouched = true
            playing = true
            if (interactiveGuideStep == InteractiveGuideStep.G71_RUN) onInteractiveGuideStepChanged(null)
        }
    }

    // The guide step is copied into a local val before the when. Steps one to three advance
    // through Next; Close on any step ends the guide by passing null.
    val guideStep = interactiveGuideStep
    when (guideStep) {
        // Step 1 of 4 is placed 46 dp below the top of the toolbar. Next moves to the
        // data-and-edit step.
        InteractiveGuideStep.SIMULATION_TOP_TOOLS -> InteractiveGuideCoachmark(
            language = preferences.language,
            index = 1,
            total = 4,
            titleEnglish = "View and Tool Controls",
            titleChinese = "视图与工具控件",
            bodyEnglish = "Use projection, Fit, gestures, pan or rotate, zoom, measurement, fullscreen, and More on the real path.",
            bodyChinese = "可在真实刀路上使用视角、适合视图、手势、平移或旋转、缩放、测量、全屏及更多设置。",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 46.dp),
            primaryLabel = text(preferences.language, "Next", "下一步"),
            onPrimary = { onInteractiveGuideStepChanged(InteractiveGuideStep.SIMULATION_DATA_AND_EDIT) },
            onClose = { onInteractiveGuideStepChanged(null) },
        )
        // Step 2 of 4 is centred and raised by 40 dp. Next moves to the playback step.
        InteractiveGuideStep.SIMULATION_DATA_AND_EDIT -> InteractiveGuideCoachmark(
            language = preferences.language,
            index = 2,
            total = 4,
            titleEnglish = "Program, Variables, Warnings, and Edit",
            titleChinese = "程序、变量、警告与编辑",
            bodyEnglish = "Use the lower tabs to inspect program text, variables, and warnings. Edit returns to the editor.",
            bodyChinese = "使用下方标签查看程序文本、变量和警告；“编辑”可返回程序编辑器。",
            modifier = Modifier.align(Alignment.Center).offset(y = (-40).dp),
            primaryLabel = text(preferences.language, "Next", "下一步"),
            onPrimary = { onInteractiveGuideStepChanged(InteractiveGuideStep.SIMULATION_PLAYBACK) },
            onClose = { onInteractiveGuideStepChanged(null) },
        )
        // Step 3 of 4 sits 56 dp above the bottom, over the playback rows. Next moves to the edit
        // step.
        InteractiveGuideStep.SIMULATION_PLAYBACK -> InteractiveGuideCoachmark(
            language = preferences.language,
            index = 3,
            total = 4,
            titleEnglish = "Playback Controls",
            titleChinese = "播放控制",
            bodyEnglish = "The slider seeks the path; speed changes visual playback. Reset, previous, next, and play are at the bottom.",
            bodyChinese = "进度条用于定位刀路；速度只改变视觉播放，底部提供复位、上一段、下一段和播放。",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp),
            primaryLabel = text(preferences.language, "Next", "下一步"),
            onPrimary = { onInteractiveGuideStepChanged(InteractiveGuideStep.SIMULATION_EDIT) },
            onClose = { onInteractiveGuideStepChanged(null) },
        )
        // The last of the four steps has no primary button, only Close. It is anchored to the
        // centre end, is at most 320 dp wide and is raised slightly.
        InteractiveGuideStep.SIMULATION_EDIT -> InteractiveGuideCoachmark(
            language = preferences.language,
            index = 4,
            total = 4,
            titleEnglish = "Return to Program Editor",
            titleChinese = "返回程序编辑器",
            bodyEnglish = "Tap Edit on the right to return to the Program Editor. Simulation is auxiliary only.",
            bodyChinese = "点击右侧“编辑”返回程序编辑器；仿真仅作辅助。",
            modifier = Modifier.align(Alignment.CenterEnd).widthIn(max = 320.dp).padding(end = 4.dp).offset(y = (-12).dp),
            onClose = { onInteractiveGuideStepChanged(null) },
        )
        // This standalone step is numbered 5 of 5 and has no primary button. Besides Close, it
        // also ends when the safety prompt is accepted.
        InteractiveGuideStep.G71_RUN -> InteractiveGuideCoachmark(
            language = preferences.language,
            index = 5,
            total = 5,
            titleEnglish = "Tap Run",
            titleChinese = "点击运行",
            bodyEnglish = "Tap the Play button in the bottom-right control group to calculate and play the auxiliary path.",
            bodyChinese = "点击底部右侧控制组中的播放按钮，计算并播放辅助刀路。",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp),
            onClose = { onInteractiveGuideStepChanged(null) },
        )
        else -> Unit
    }
}
