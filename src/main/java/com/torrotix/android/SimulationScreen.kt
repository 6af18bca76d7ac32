/*
 * Runs or reuses the analysis of one program, turns its result into a playback timeline and
 * machining statistics, and drives playback frame by frame. It hands every state holder to
 * SimulationScreenContent and lays the statistics, settings, compensation, mapping, colour and
 * reset dialogs over it. Data moves in one direction: program inputs feed a keyed effect that
 * fills the result state. The timeline and statistics are derived from that state, the playback
 * loop moves a progress value along the timeline, and the sampled point reaches ThreeDPathView
 * through pathViewportOffset. The file also holds small helpers for number and duration text,
 * sharing a report, toolbar controls, and laying out the viewport beside or below its panel.
 */
package com.torrotix.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.CameraBasis
import com.torrotix.android.simulation.CameraFitReference
import com.torrotix.android.simulation.CoordinateCompensationRepository
import com.torrotix.android.simulation.CoordinateCompensationResolver
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingAxisMappingResolver
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.MotionPlaneGeometry
import com.torrotix.android.simulation.PathCameraProjection
import com.torrotix.android.simulation.PathEndpointSelection
import com.torrotix.android.simulation.PathPoint
import com.torrotix.android.simulation.PathProjection
import com.torrotix.android.simulation.ProgramCoordinateConfiguration
import com.torrotix.android.simulation.SimulationAnalysisProgress
import com.torrotix.android.simulation.SimulationPathDisplayMode
import com.torrotix.android.simulation.SimulationPlaybackSample
import com.torrotix.android.simulation.SimulationPlaybackTimeline
import com.torrotix.android.simulation.SimulationReportContent
import com.torrotix.android.simulation.SimulationStatistics
import com.torrotix.android.simulation.SimulationStatisticsCalculator
import com.torrotix.android.simulation.ToolCompensationEntry
import com.torrotix.android.simulation.ToolCompensationRepository
import com.torrotix.android.simulation.ToolCompensationScreen
import com.torrotix.android.ui.CncColorPanel
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncFullScreenModal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The simulation of one program: analyses it (or takes the cached analysis of the same inputs),
 * holds every state of the screen and plays the path back. Settings, the tool compensation table,
 * work offsets and the axis mapping open over it.
 */
@Composable
internal fun SimulationScreen(
    program: CncProgram,
    referenceProgram: CncProgram?,
    repository: ProgramRepository,
    hasReferenceAccess: () -> Boolean,
    onReferenceAccessRequired: () -> Unit,
    libraryPrograms: List<CncProgram>,
    folderDisplayName: String,
    preferences: AppPreferenceState,
    customInstructions: List<CustomInstructionDefinition>,
    toolCompensations: List<ToolCompensationEntry>,
    toolCompensationRepository: ToolCompensationRepository,
    millingAxisMappingState: MillingAxisMappingState,
    millingAxisMappingRepository: MillingAxisMappingRepository,
    coordinateCompensationRepository: CoordinateCompensationRepository,
    cachedResult: CachedSimulationAnalysis?,
    onCachedResult: (CachedSimulationAnalysis) -> Unit,
    onDone: () -> Unit,
    onSelectProgram: (String) -> Unit,
    onSelectSystem: (Controller, MachineType) -> Unit,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit,
    onEdit: () -> Unit,
    onAcceptSimulationSafetyNotice: () -> Unit,
    onDismissSimulationGestureHint: () -> Unit,
    onSimulationGestureToolChanged: (SimulationGestureTool) -> Unit,
    onSimulationShowAxesChanged: (Boolean) -> Unit,
    onSimulationColorChanged: (SimulationColorRole, Int) -> Unit,
    onSimulationMarkerSizesChanged: (Int, Int, Int) -> Unit,
    onSimulationFontSizesChanged: (Int, Int) -> Unit,
    onResetSimulationPreferences: () -> Unit,
) {
    val context = LocalContext.current
    // Turning programs use the XZ motion plane, start in the XZ projection with view rotation
    // locked, and skip the milling axis mapping after analysis.
    val turning = program.machineType == MachineType.TURNING
    // The effective mapping profile is a key of the analysis effect and part of the cache
    // identity, so a different profile forces a fresh analysis.
    val axisMappingProfile = millingAxisMappingState.effectiveProfile(program.id)
    // Collected as state, so saving a configuration through the repository recomposes the screen.
    // A program with no stored entry falls back to a default ProgramCoordinateConfiguration.
    val coordinateConfigurations by coordinateCompensationRepository.configurations.collectAsState()
    val coordinateConfiguration = coordinateConfigurations[program.id] ?: ProgramCoordinateConfiguration()

    // Null means no analysis is available yet; the centred progress bar is shown until a result
    // arrives.
    val result = remember { mutableStateOf<AnalysisResult?>(null) }
    // Null selects automatic arc precision; a number is a fixed arc step in millimetres. It is an
    // effect key and part of the identity, and it is passed into the analysis itself.
    val customArcStepLengthMm = remember { mutableStateOf<Double?>(null) }
    val analysisProgress = remember { mutableStateOf<SimulationAnalysisProgress?>(null) }
    val analysisElapsedSeconds = remember { mutableDoubleStateOf(0.0) }
    val analysisCancelled = remember { mutableStateOf(false) }
    val entryPreflight = remember { mutableStateOf<SimulationEntryPreflight?>(null) }
    // rememberUpdatedState lets the running analysis effect read the newest cache entry without
    // making the cache one of its keys.
    val cached by rememberUpdatedState(cachedResult)

    // Playback position from 0 to 1 along the timeline; the loop never moves it past 1.
    val progress = remember { mutableFloatStateOf(0f) }
    val playing = remember { mutableStateOf(false) }
    val playbackTouched = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val followProgramPlayback = remember { mutableStateOf(true) }
    // Holds a single-block target ordinal while stepping. When the target is reached, its ordinal
    // moves into singleBlockOrdinal and this is cleared again.
    val singleBlockDestination = remember { mutableStateOf<Int?>(null) }
    val singleBlockOrdinal = remember { mutableStateOf<Int?>(null) }
    val stopMarkedLines = remember { mutableStateOf(emptySet<Int>()) }
    // Remembers the stop line playback last paused on, and is handed back to the stop search on
    // the next run.
    val lastPausedStopLine = remember { mutableStateOf<Int?>(null) }
    val showingSafetyNotice = remember { mutableStateOf(false) }
    // The gesture hint appears until the dismissed flag in preferences is set.
    val showingGestureHint = remember { mutableStateOf(!preferences.simulationGestureHintDismissed) }

    val projection = remember { mutableStateOf(if (turning) PathProjection.XZ else PathProjection.THREE_D) }
    // The initial basis is computed once from the starting projection; both the live camera basis
    // and the fit basis start from it.
    val initialBasis = remember { PathCameraProjection.presetBasis(projection.value, false, turning) }
    val cameraBasis = remember { mutableStateOf(initialBasis) }
    val fitCameraBasis = remember { mutableStateOf(initialBasis) }
    val cameraIsCustom = remember { mutableStateOf(false) }
    val pathZoom = remember { mutableFloatStateOf(1f) }
    val pathPan = remember { mutableStateOf(Offset.Zero) }
    val projectionMenuExpanded = remember { mutableStateOf(false) }
    val viewDirectionReversed = remember { mutableStateOf(false) }
    val isViewRotationLocked = remember { mutableStateOf(turning) }
    val gestureTool = remember { mutableStateOf(preferences.simulationGestureTool) }
    val showRapidPath = remember { mutableStateOf(true) }
    val fullScreenPath = remember { mutableStateOf(false) }
    val isMeasuringPath = remember { mutableStateOf(false) }
    val measurementStartIndex = remember { mutableStateOf<Int?>(null) }
    val measurementEndIndex = remember { mutableStateOf<Int?>(null) }
    val selectedPathPointIndex = remember { mutableStateOf<Int?>(null) }
    val selectedBrowseLine = remember { mutableStateOf<Int?>(null) }
    val focusedDiagnosticLine = remember { mutableStateOf<Int?>(null) }

    val simulationMoreExpanded = remember { mutableStateOf(false) }
    // Drafts hold edits made in the settings pages. The precision draft is applied by its page's
    // confirm action, and the rest are applied when the settings close.
    val precisionDraftUsesAutomatic = remember { mutableStateOf(true) }
    val precisionDraftStep = remember { mutableFloatStateOf(0.5f) }
    // Rapid feed in mm/min used only for time estimates; a typed draft is clamped to 100…50000
    // when applied.
    val rapidFeedRate = remember { mutableFloatStateOf(5000f) }
    val rapidFeedDraft = remember { mutableStateOf("5000") }
    val axisSizeDraft = remember { mutableFloatStateOf(preferences.simulationAxisSize.toFloat()) }
    val toolMarkerSizeDraft = remember { mutableFloatStateOf(preferences.simulationToolMarkerSize.toFloat()) }
    val measurementMarkerSizeDraft = remember { mutableFloatStateOf(preferences.simulationMeasurementMarkerSize.toFloat()) }
    val programFontSizeDraft = remember { mutableFloatStateOf(preferences.programFontSize.toFloat()) }
    val hudFontSizeDraft = remember { mutableFloatStateOf(preferences.simulationHudFontSize.toFloat()) }
    val simulationSettingsPage = remember { mutableStateOf<SimulationSettingsPage?>(null) }
    val showingSimulationSettings = remember { mutableStateOf(false) }
    val showingToolCompensation = remember { mutableStateOf(false) }
    val showingMillingAxisMapping = remember { mutableStateOf(false) }
    val showingCoordinateCompensation = remember { mutableStateOf(false) }
    val showingReferenceSettings = remember { mutableStateOf(false) }
    val returnToSettingsAfterAxisMapping = remember { mutableStateOf(false) }
    val confirmingSimulationReset = remember { mutableStateOf(false) }
    val didResetSimulationSettings = remember { mutableStateOf(false) }
    val expandedSimulationColor = remember { mutableStateOf<SimulationColorRole?>(null) }
    val pathDisplayMode = remember { mutableStateOf(SimulationPathDisplayMode.PRECISE) }
    val showingStatistics = remember { mutableStateOf(false) }
    val showingExportFailure = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf(SimulationPanel.PROGRAM) }
    val programMenuExpanded = remember { mutableStateOf(false) }
    val presentedSourceProgramName = remember { mutableStateOf<String?>(null) }
    val variableQuery = remember { mutableStateOf("") }
    val referenceAnchorRoot = remember { mutableFloatStateOf(0f) }
    val referencePathRoot = remember { mutableFloatStateOf(0f) }
    val simulationProgramListState = rememberLazyListState()

    // The analysis runs again whenever one of its inputs changes; an equal cached identity is reused.
    LaunchedEffect(program, toolCompensations, axisMappingProfile, coordinateConfiguration, customArcStepLengthMm.value) {
        // The preflight loads on every run, even when the cache is reused. It supplies the
        // subprogram sources and the path load estimate shown to the content.
        val preflight = loadSimulationEntryPreflight(program, libraryPrograms)
        entryPreflight.value = preflight
        // The identity covers every input that changes the raw analysis. Work offsets are left out
        // because they are applied afterwards.
        val identity = SimulationAnalysisIdentity(
            program.id, program.content, program.controller, program.machineType, preflight.subprogramSources,
            customArcStepLengthMm.value, customInstructions, toolCompensations, axisMappingProfile,
        )
        // A cached analysis is reused only when the whole identity is equal; any differing field,
        // such as an edited program text, leads to a fresh analysis.
        val reuse = cached?.takeIf { it.identity == identity }
        // Work offsets are laid over the cached analysis, so they are not part of its identity.
        fun withOffsets(analysed: AnalysisResult) = CoordinateCompensationResolver.apply(
            program.content, program.controller, analysed, coordinateConfiguration, preflight.subprogramSources,
        )
        // A reused analysis only has the current offsets reapplied. Progress, elapsed time and the
        // cancelled flag are left as they were.
        if (reuse != null) {
            result.value = withOffsets(reuse.result)
            return@LaunchedEffect
        }
        // The flag is handed to the analysis and set to true when this coroutine is cancelled.
        val token = AtomicBoolean(false)
        val started = System.nanoTime()
        analysisCancelled.value = false
        try {
            // The analysis runs on the Default dispatcher so long programs do not block the main
            // thread; the progress state is written from there.
            val analysed = withContext(Dispatchers.Default) {
                val raw = runSimulationAnalysis(
                    program, preflight.subprogramSources,
                    if (turning) MotionPlaneGeometry.Plane.XZ else MotionPlaneGeometry.Plane.XY,
                    customInstructions, toolCompensations, axisMappingProfile, token, customArcStepLengthMm, analysisProgress,
                )
                // For milling, the axis mapping is applied to the raw result before caching, so
                // the cache already holds mapped points.
                if (turning) raw else MillingAxisMappingResolver.apply(program.content, raw, axisMappingProfile)
            }
            // The screen gets the offset version, while the cache receives the analysis without
            // offsets. A later offset change can then be laid over the same cached analysis.
            result.value = withOffsets(analysed)
            // Elapsed time is measured only for fresh analyses; for example, 2_500_000_000 ns
            // becomes 2.5 seconds.
            analysisElapsedSeconds.doubleValue = (System.nanoTime() - started) / 1e9
            onCachedResult(CachedSimulationAnalysis(identity, analysed, preflight))
        } catch (cancelled: CancellationException) {
            token.set(true)
            analysisCancelled.value = true
            throw cancelled
        } finally {
            // Progress is cleared on success, cancellation or any other exception.
            analysisProgress.value = null
        }
    }

    val currentResult = result.value
    // The timeline is rebuilt only when a new result object is stored, so reapplying offsets also
    // rebuilds it.
    val timeline = remember(currentResult) { currentResult?.let { SimulationPlaybackTimeline(it.points, it.executionSteps) } }
    // Statistics are recomputed when either the result or the applied rapid feed rate changes.
    val statistics = remember(currentResult, rapidFeedRate.floatValue) {
        currentResult?.let { SimulationStatisticsCalculator.calculate(it.points, rapidFeedRate.floatValue) }
    }
    // Any diagnostic at ERROR level counts as blocking, and the flag is passed to the content.
    val hasBlockingErrors = currentResult?.diagnostics.orEmpty().any { it.level == com.torrotix.android.simulation.DiagnosticLevel.ERROR }
    // No sample exists without a timeline or with an empty point list, so nothing depends on
    // progress until a path exists.
    val sample = timeline?.takeIf { it.points.isNotEmpty() }?.sample(progress.floatValue)

    // Playback advances by distance; a single-block destination or a marked stop line ends it.
    LaunchedEffect(playing.value, timeline) {
        // The effect restarts whenever playing flips or a new timeline arrives; without a timeline
        // it does nothing.
        val activeTimeline = timeline ?: return@LaunchedEffect
        if (!playing.value) return@LaunchedEffect
        // The first frame only sets the time base, so the first step measures one frame interval
        // rather than the whole frame clock.
        var last = withFrameNanos { it }
        // The loop ends on the first frame after anything sets playing to false, whether that is
        // the UI, a reached block, a stop line or the end of the path.
        while (playing.value) {
            val now = withFrameNanos { it }
            // Frame delta in seconds; a 16.7 ms frame gives about 0.0167.
            val seconds = (now - last) / 1e9f
            last = now
            // Single-block stepping takes precedence over normal advance while a destination is
            // set.
            val destination = singleBlockDestination.value?.let { activeTimeline.singleBlockTarget(it) }
            val start = progress.floatValue
            if (destination != null) {
                val duration = activeTimeline.singleBlockDurationSeconds(start, destination.progress, playbackSpeed.floatValue)
                // Step = frame seconds ÷ block duration × remaining progress. For example, 0.0167
                // s ÷ 2 s × 0.1 gives 0.000835. A non-positive duration gives a step of 1, which
                // the clamp turns into an immediate arrival. The 1e-6 floor keeps the step above
                // zero when start already equals the destination.
                val step = if (duration <= 0.0) 1f else (seconds / duration).toFloat() * kotlin.math.abs(destination.progress - start).coerceAtLeast(1e-6f)
                // Playback can move backwards to a destination behind the current position;
                // clamping in either direction stops exactly on it.
                val next = if (destination.progress >= start) (start + step).coerceAtMost(destination.progress) else (start - step).coerceAtLeast(destination.progress)
                progress.floatValue = next
                // Exact float equality holds because the clamp yields the destination value
                // itself.
                if (next == destination.progress) {
                    singleBlockOrdinal.value = destination.ordinal
                    singleBlockDestination.value = null
                    playing.value = false
                }
                // Skips normal advance and the stop-line search for this frame.
                continue
            }
            // Progress per second = 0.1 × speed ÷ visual scale, with the scale held at 0.01 or
            // more. For example, speed 1 and scale 2 give 0.05 per second, so the whole path takes
            // 20 seconds.
            val perSecond = 0.1f * playbackSpeed.floatValue / activeTimeline.visualScale(program.machineType).coerceAtLeast(0.01f)
            val next = (start + perSecond * seconds).coerceAtMost(1f)
            // Stop lines are searched only within the span this frame would cover; the line paused
            // on last is passed along with the marked set.
            val stop = activeTimeline.firstMarkedStopBetween(start, next, stopMarkedLines.value, lastPausedStopLine.value)
            if (stop != null) {
                // Playback lands on the stop position, not at the end of the frame step, and then
                // pauses.
                progress.floatValue = stop.progress
                lastPausedStopLine.value = stop.line
                playing.value = false
            } else {
                progress.floatValue = next
                // Reaching the end of the path pauses playback at exactly 1.
                if (next >= 1f) playing.value = false
            }
        }
    }

    val displayedSourceLine = sample?.sourceProgramLine
    // The text value is rebuilt only when the program text changes.
    val programValue = remember(program.content) { TextFieldValue(program.content) }
    // Null when nothing is selected, no result exists or the index is outside the current point
    // list.
    val selectedPathPoint = selectedPathPointIndex.value?.let { currentResult?.points?.getOrNull(it) }

    Surface(Modifier.fillMaxSize(), color = CncColors.canvas) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The content receives the mutable holders themselves so it can change screen state
            // directly. The not-playing flag and a zero path load estimate, used until the
            // preflight loads, are passed as values.
            SimulationScreenContent(
                preferences, onDismissSimulationGestureHint, showingGestureHint, showingSafetyNotice, onAcceptSimulationSafetyNotice,
                followProgramPlayback, progress, playbackTouched, playing, interactiveGuideStep, onInteractiveGuideStepChanged,
                program, timeline, fullScreenPath, onDone, pathZoom, pathPan, fitCameraBasis, cameraBasis, isMeasuringPath,
                gestureTool, onSimulationGestureToolChanged, measurementStartIndex, measurementEndIndex, singleBlockDestination,
                projectionMenuExpanded, projection, cameraIsCustom, onSimulationShowAxesChanged, showRapidPath, viewDirectionReversed,
                isViewRotationLocked, simulationMoreExpanded, precisionDraftUsesAutomatic, customArcStepLengthMm, precisionDraftStep,
                rapidFeedDraft, rapidFeedRate, axisSizeDraft, toolMarkerSizeDraft, measurementMarkerSizeDraft, programFontSizeDraft,
                hudFontSizeDraft, simulationSettingsPage, showingSimulationSettings, showingToolCompensation, pathDisplayMode,
                showingStatistics, statistics, hasBlockingErrors, result, showingExportFailure, context, onSelectSystem,
                !playing.value, selectedPathPointIndex, selectedBrowseLine, focusedDiagnosticLine, selectedPathPoint, sample,
                displayedSourceLine, program.content, referenceProgram, repository, hasReferenceAccess, onReferenceAccessRequired,
                onSelectProgram, presentedSourceProgramName, entryPreflight.value?.pathLoadEstimate
                    ?: com.torrotix.android.simulation.SimulationPathLoadEstimate(0.0, 0.0, 0L, 0L),
                analysisProgress, analysisElapsedSeconds, analysisCancelled, referenceAnchorRoot, singleBlockOrdinal,
                referencePathRoot, onEdit, panel, programMenuExpanded, program.name, folderDisplayName, libraryPrograms,
                programValue, simulationProgramListState, stopMarkedLines, lastPausedStopLine, variableQuery, playbackSpeed,
            )
            // Drawn over the content until the first result is stored, whether fresh or reused.
            if (currentResult == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = 48.dp))
            }
        }
    }

    // Shown only once statistics exist; the executed block count falls back to 0 without a result.
    if (showingStatistics.value && statistics != null) {
        SimulationStatisticsDialog(preferences.language, statistics, currentResult?.executedBlockCount ?: 0) { showingStatistics.value = false }
    }
    if (showingExportFailure.value) {
        CncSingleActionNoticeDialog(
            text(preferences.language, "Report Unavailable", "无法生成报告"),
            androidx.compose.ui.text.AnnotatedString(text(preferences.language, "A report needs a path of at least two points without errors.", "报告需要至少两个点且无错误的刀路。")),
            text(preferences.language, "OK", "好"),
        ) { showingExportFailure.value = false }
    }
    // Closing the settings applies the drafts: rapid feed (statistics), marker and font sizes.
    val applySimulationPresentationSettings = {
        rapidFeedDraft.value.toFloatOrNull()?.let { rapidFeedRate.floatValue = it.coerceIn(100f, 50000f) }
        onSimulationMarkerSizesChanged(axisSizeDraft.floatValue.toInt(), toolMarkerSizeDraft.floatValue.toInt(), measurementMarkerSizeDraft.floatValue.toInt())
        onSimulationFontSizesChanged(programFontSizeDraft.floatValue.toInt(), hudFontSizeDraft.floatValue.toInt())
    }
    // The close action applies the drafts and clears the reset flag. The back action returns to
    // the page list, and the precision action turns the drafts into the arc step.
    if (showingSimulationSettings.value) {
        SimulationSettingsModal(
            simulationSettingsPage,
            { applySimulationPresentationSettings(); showingSimulationSettings.value = false; didResetSimulationSettings.value = false },
            { simulationSettingsPage.value = null },
            preferences,
            {
                // With automatic off and a 0.5 draft, the step becomes 0.5 mm. Because the step is
                // an analysis key, this change starts a new analysis.
                customArcStepLengthMm.value = if (precisionDraftUsesAutomatic.value) null else precisionDraftStep.floatValue.toDouble()
                simulationSettingsPage.value = null
            },
            onSimulationShowAxesChanged, showRapidPath, program, applySimulationPresentationSettings,
            returnToSettingsAfterAxisMapping, showingSimulationSettings, showingMillingAxisMapping, showingCoordinateCompensation, showingReferenceSettings,
            rapidFeedDraft, precisionDraftUsesAutomatic, axisSizeDraft, toolMarkerSizeDraft, measurementMarkerSizeDraft,
            programFontSizeDraft, hudFontSizeDraft, confirmingSimulationReset, didResetSimulationSettings, precisionDraftStep,
            expandedSimulationColor,
        ).invoke()
    }
    // The entries come from the caller; when a saved list returns as a different value, the
    // analysis effect runs again.
    if (showingToolCompensation.value) {
        CncFullScreenModal({ showingToolCompensation.value = false }) {
            ToolCompensationScreen(preferences.language, toolCompensations, toolCompensationRepository::save) { showingToolCompensation.value = false }
        }
    }
    // The offsets and the mapping opened from the settings return to them when closed.
    val closeOverSettings = { showing: MutableState<Boolean> ->
        showing.value = false
        if (returnToSettingsAfterAxisMapping.value) showingSimulationSettings.value = true
        returnToSettingsAfterAxisMapping.value = false
    }
    // Saving writes the program's configuration to the repository. The collected configurations
    // then change the effect key, which reapplies offsets to the cached analysis.
    if (showingCoordinateCompensation.value) {
        CncFullScreenModal({ closeOverSettings(showingCoordinateCompensation) }) {
            CoordinateCompensationScreen(preferences.language, program.controller, coordinateConfiguration, { coordinateCompensationRepository.save(program.id, it) }) {
                closeOverSettings(showingCoordinateCompensation)
            }
        }
    }
    // Mapping changes reach this screen through millingAxisMappingState; a different effective
    // profile leads to a fresh analysis.
    if (showingMillingAxisMapping.value) {
        CncFullScreenModal({ closeOverSettings(showingMillingAxisMapping) }) {
            MillingAxisMappingSettings(preferences.language, program.id, millingAxisMappingState, millingAxisMappingRepository) {
                closeOverSettings(showingMillingAxisMapping)
            }
        }
    }
    // The panel opens for whichever colour role is expanded. getValue requires that role to exist
    // in the preference colour map.
    expandedSimulationColor.value?.let { role ->
        CncColorPanel(
            preferences.language, role.name, preferences.simulationColors.getValue(role),
            onColor = { onSimulationColorChanged(role, it) }, onDismiss = { expandedSimulationColor.value = null }, supportsOpacity = true,
        )
    }
    // Confirming resets the simulation preferences and marks the reset, which the settings show
    // until they close.
    if (confirmingSimulationReset.value) {
        AlertDialog(
            onDismissRequest = { confirmingSimulationReset.value = false },
            confirmButton = { TextButton({ onResetSimulationPreferences(); confirmingSimulationReset.value = false; didResetSimulationSettings.value = true }) { Text(text(preferences.language, "Reset", "重置")) } },
            dismissButton = { TextButton({ confirmingSimulationReset.value = false }) { Text(text(preferences.language, "Cancel", "取消")) } },
            title = { Text(text(preferences.language, "Restore default simulation settings?", "恢复默认仿真设置？")) },
        )
    }
}

/**
 * Each row pairs a localized label with formatted text. The X, Y and Z rows show the minimum and
 * maximum coordinates joined by a tilde.
 */
@Composable
private fun SimulationStatisticsDialog(language: AppLanguage, statistics: SimulationStatistics, executedBlocks: Int, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(text(language, "Done", "完成")) } },
        title = { Text(text(language, "Machining Statistics", "加工统计")) },
        text = {
            Column {
                listOf(
                    text(language, "Total distance", "总距离") to "${formatSimulationNumber(statistics.totalDistance)} mm",
                    text(language, "Cutting", "切削") to "${formatSimulationNumber(statistics.feedDistance)} mm",
                    text(language, "Rapid", "快移") to "${formatSimulationNumber(statistics.rapidDistance)} mm",
                    text(language, "Estimated time", "预计时间") to formatSimulationDuration(statistics.estimatedSeconds),
                    text(language, "Points", "点数") to statistics.totalPoints.toString(),
                    text(language, "Executed blocks", "执行块") to executedBlocks.toString(),
                    "X" to "${formatSimulationNumber(statistics.minimum.x)} ~ ${formatSimulationNumber(statistics.maximum.x)}",
                    "Y" to "${formatSimulationNumber(statistics.minimum.y)} ~ ${formatSimulationNumber(statistics.maximum.y)}",
                    "Z" to "${formatSimulationNumber(statistics.minimum.z)} ~ ${formatSimulationNumber(statistics.maximum.z)}",
                ).forEach { (label, value) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text(label, Modifier.weight(1f), color = CncColors.secondaryText)
                        Text(value)
                    }
                }
            }
        },
    )
}

/** Whole values print without decimals, others with up to three: 5000f gives "5000", 12.5f gives "12.5". */
internal fun formatSimulationNumber(value: Float): String =
    String.format(Locale.US, "%.3f", value).trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }

/**
 * Fractions of a second are dropped and hours do not wrap: 3725.9 s gives "1:02:05".
 */
private fun formatSimulationDuration(seconds: Float): String {
    val total = seconds.toInt()
    return String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
}

/** Shares the analysis report as plain text through the system share sheet. */
internal fun shareSimulationReport(
    context: Context,
    language: AppLanguage,
    points: List<PathPoint>,
    program: CncProgram,
    statistics: SimulationStatistics,
    executedBlocks: Int,
) {
    // The timestamp uses the device's default time zone with a US-locale pattern, and the duration
    // uses the same format as the statistics dialog.
    val report = SimulationReportContent.build(
        program.name,
        "${program.controller.name} ${program.machineType.name}",
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()),
        formatSimulationDuration(statistics.estimatedSeconds),
        statistics,
        points,
        executedBlocks,
    )
    // A plain-text send intent with the program name as subject and the report as body.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, program.name)
        putExtra(Intent.EXTRA_TEXT, report)
    }
    // The chooser lets the user pick a target app. FLAG_ACTIVITY_NEW_TASK allows the start when
    // the context is not an activity.
    context.startActivity(Intent.createChooser(send, text(language, "Share Report", "分享报告")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The toolbar control size: 36 dp, 40 dp from a 600 dp wide screen. */
@Composable
internal fun adaptiveSimulationControlSize(): Dp = if (LocalConfiguration.current.screenWidthDp >= 600) 40.dp else 36.dp

/**
 * A square toolbar button sized by adaptiveSimulationControlSize. When selected, it gets a 10%
 * tint of the selected colour behind the icon.
 */
@Composable
internal fun SimulationToolbarIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    selectedTint: Color = CncColors.accent,
    tint: Color = if (selected) selectedTint else CncColors.secondaryText,
    iconSize: Dp = 22.dp,
    onClick: () -> Unit,
) {
    val size = adaptiveSimulationControlSize()
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(size),
        shape = RoundedCornerShape(7.dp),
        color = if (selected) selectedTint.copy(alpha = 0.10f) else Color.Transparent,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A disabled button always uses the tertiary label colour, whatever tint was passed.
            Icon(icon, description, Modifier.size(iconSize), tint = if (enabled) tint else CncColors.tertiaryLabel)
        }
    }
}

/** A dropdown whose open state lives in its own holder, so opening it recomposes only the menu. */
@Composable
internal fun IsolatedSimulationDropdownMenu(expanded: MutableState<Boolean>, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // Dismissing by tapping outside writes false into the shared holder, so the caller sees the
    // menu closed.
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }, content = content)
}

/**
 * Passes every argument unchanged to the Material 3 Slider.
 */
@Composable
internal fun IOSSimulationSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    Slider(value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled, valueRange = valueRange, onValueChangeFinished = onValueChangeFinished)
}

/**
 * Dismissing the dialog counts as cancelling the prompt.
 */
@Composable
internal fun SimulationSafetyPrompt(language: AppLanguage, onCancel: () -> Unit, onConfirm: () -> Unit) {
    androidx.compose.ui.window.Dialog(onDismissRequest = onCancel) {
        Surface(shape = RoundedCornerShape(14.dp), color = CncColors.elevatedSurface) {
            SafetyPromptBody(language, onCancel, onConfirm)
        }
    }
}

/** Landscape puts the panel beside the path, portrait below it; full screen hides it. */
@Composable
internal fun SimulationViewportLayout(
    landscape: Boolean,
    fullScreen: Boolean,
    panelHeight: Dp,
    modifier: Modifier,
    viewport: @Composable () -> Unit,
    panel: @Composable () -> Unit,
) {
    // In landscape, weights 1 and 0.8 give the path about 56% of the width. In portrait, the path
    // takes what remains above a panel of fixed height.
    if (landscape) {
        Row(modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).fillMaxHeight()) { viewport() }
            if (!fullScreen) Box(Modifier.weight(0.8f).fillMaxHeight()) { panel() }
        }
    } else {
        Column(modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).fillMaxWidth()) { viewport() }
            if (!fullScreen) Box(Modifier.height(panelHeight).fillMaxWidth()) { panel() }
        }
    }
}

/** Screen position of a path point: the fitted frame scaled into the view, then zoom and pan. */
internal fun pathViewportOffset(
    point: PathPoint,
    fitReference: CameraFitReference,
    fitWidth: Int,
    fitHeight: Int,
    zoom: Float,
    pan: Offset,
    basis: CameraBasis,
    orientToSpindleAxis: Boolean,
): Offset {
    // Positions are taken relative to the fit target, so the fitted centre lands in the middle of
    // the view.
    val scene = basis.scenePosition(point, orientToSpindleAxis) + fitReference.target * -1f
    // For a 1000×800 view and a 200×100 projected extent, min(5, 8) × 0.85 = 4.25, multiplied by
    // zoom. The 0.85 factor leaves a margin around the fitted path.
    val scale = minOf(fitWidth / fitReference.projectedWidth, fitHeight / fitReference.projectedHeight) * 0.85f * zoom
    // Screen y grows downward, so the up component is subtracted; 10 units up at scale 4.25 sits
    // 42.5 px above centre before pan.
    return Offset(fitWidth / 2f + scene.dot(basis.right) * scale + pan.x, fitHeight / 2f - scene.dot(basis.up) * scale + pan.y)
}

/**
 * Draws the path in the camera's projection: rapid, linear, helix and dwell points in their
 * colours, the axes at the origin, the playback marker, the measured segment and the selected point.
 */
@Composable
internal fun ThreeDPathView(
    result: AnalysisResult?,
    zoom: Float,
    pan: Offset,
    cameraBasis: CameraBasis,
    reference: CameraFitReference,
    showAxes: Boolean,
    showRapid: Boolean,
    onPinchZoom: (Float) -> Unit,
    onRotate: ((CameraBasis) -> Unit)?,
    onPan: (Offset) -> Unit,
    gestureTool: SimulationGestureTool,
    playbackSample: SimulationPlaybackSample?,
    playbackProgress: Float,
    isMeasuring: Boolean,
    measurementStartIndex: Int?,
    measurementEndIndex: Int?,
    selectedPathPointIndex: Int?,
    onTapMeasurement: (Int) -> Unit,
    isTurningMode: Boolean,
    colors: Map<SimulationColorRole, Int>,
    modifier: Modifier = Modifier,
) {
    // Without a result, the list is empty and only the axes can be drawn.
    val points = result?.points.orEmpty()
    // The gesture blocks are not restarted when the camera, zoom or pan changes, so they read
    // these updated holders instead of stale parameters.
    val basis by rememberUpdatedState(cameraBasis)
    val currentZoom by rememberUpdatedState(zoom)
    val currentPan by rememberUpdatedState(pan)
    // Colours are stored as ARGB ints; a missing role falls back to the given ARGB constant.
    fun color(role: SimulationColorRole, fallback: Long) = Color(colors[role] ?: fallback.toInt())
    val background = color(SimulationColorRole.BACKGROUND, 0xFFFFFFFF)
    // Tap selection is installed only while measuring. The tap picks the nearest point within 30
    // dp, measured in the same screen positions the canvas draws.
    val measuring = if (isMeasuring) Modifier.pointerInput(points, showRapid, reference, isTurningMode) {
        detectTapGestures { tap ->
            PathEndpointSelection.nearestIndex(points, tap, 30.dp.toPx(), showRapid) {
                pathViewportOffset(it, reference, size.width, size.height, currentZoom, currentPan, basis, isTurningMode)
            }?.let(onTapMeasurement)
        }
    } else Modifier
    Canvas(
        modifier
            .background(background)
            .pointerInput(gestureTool, onRotate != null) {
                detectTransformGestures { _, panDelta, gestureZoom, _ ->
                    if (gestureZoom != 1f) onPinchZoom(gestureZoom)
                    val rotate = onRotate
                    // With no rotate callback or the PAN tool, drags pan, and ROTATE orbits. Any
                    // other tool pans during a pinch and orbits on a plain drag.
                    when {
                        rotate == null || gestureTool == SimulationGestureTool.PAN -> onPan(panDelta)
                        gestureTool == SimulationGestureTool.ROTATE -> rotate(basis.orbit(panDelta.x, panDelta.y))
                        gestureZoom != 1f -> onPan(panDelta)
                        else -> rotate(basis.orbit(panDelta.x, panDelta.y))
                    }
                }
            }
            .then(measuring)
    ) {
        // Drawing uses the current parameters directly, since a recomposition redraws the canvas
        // with them.
        fun at(point: PathPoint) = pathViewportOffset(point, reference, size.width.toInt(), size.height.toInt(), zoom, pan, cameraBasis, isTurningMode)
        if (showAxes) {
            // Axes start at the projected origin and run 40 dp along each projected direction; y
            // is negated for screen coordinates.
            val origin = at(PathPoint(0f, 0f, true))
            listOf(Triple(1f, 0f, 0f) to Color.Red, Triple(0f, 1f, 0f) to Color(0xFF34C759), Triple(0f, 0f, 1f) to CncColors.accent).forEach { (axis, axisColor) ->
                val (dx, dy) = cameraBasis.projectDirection(axis.first, axis.second, axis.third)
                drawLine(axisColor, origin, origin + Offset(dx, -dy) * 40.dp.toPx(), strokeWidth = 2.dp.toPx())
            }
        }
        // Segment i joins point i−1 to point i and takes point i's kind. Colour priority is rapid,
        // then helix, then dwell, then linear, and rapids are drawn thinner.
        for (i in 1 until points.size) {
            val point = points[i]
            if (point.rapid && !showRapid) continue
            val segmentColor = when {
                point.rapid -> color(SimulationColorRole.RAPID, 0xFFFF9500)
                point.isHelix -> color(SimulationColorRole.HELIX, 0xFFAF52DE)
                point.dwellSeconds > 0f -> color(SimulationColorRole.DWELL, 0xFFFF3B30)
                else -> color(SimulationColorRole.LINEAR, 0xFF007AFF)
            }
            drawLine(segmentColor, at(points[i - 1]), at(point), strokeWidth = if (point.rapid) 1.dp.toPx() else 2.dp.toPx())
        }
        // An index outside the point list draws nothing; the connecting line appears only when
        // both ends exist.
        val start = measurementStartIndex?.let(points::getOrNull)
        val end = measurementEndIndex?.let(points::getOrNull)
        if (start != null) drawCircle(Color(0xFFFF9500), 6.dp.toPx(), at(start))
        if (end != null) drawCircle(Color(0xFFFF9500), 6.dp.toPx(), at(end))
        if (start != null && end != null) drawLine(Color(0xFFFF9500), at(start), at(end), strokeWidth = 1.5.dp.toPx())
        selectedPathPointIndex?.let(points::getOrNull)?.let { drawCircle(Color(0xFF34C759), 7.dp.toPx(), at(it)) }
        // The playback marker is drawn last so it sits on top, and only once progress is above
        // zero.
        if (playbackSample != null && playbackProgress > 0f) drawCircle(Color.Black, 5.dp.toPx(), at(playbackSample.point))
    }
}
