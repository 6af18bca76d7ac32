/*
 * Draws the simulation screen's upper area: a toolbar, then one panel chosen by panel.value that
 * shows the program source, the variables or the diagnostics. All of this is skipped in
 * full-screen path mode. Nearly all state arrives as MutableState objects owned by the caller and
 * shared with the rest of the screen, and this class both reads and writes them. For example,
 * tapping a source line pauses playback and may move progress, and toggling a stop marker rewrites
 * stopMarkedLines. invoke must run inside a Column, because the panel area takes a weighted share
 * of that column's height.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.editor.CncCodeEditor
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.simulation.DiagnosticLevel
import com.torrotix.android.simulation.SimulationPlaybackTimeline
import com.torrotix.android.simulation.SimulationPresentation
import com.torrotix.android.ui.CncColors

// Simulation, replay, variables, diagnostics and source-code interactions.
internal class SimulationViewportContent(
    private val simulationToolbarHeight: Float,
    private val fullScreenPath: MutableState<Boolean>,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit,
    private val onEdit: () -> Unit,
    private val panel: MutableState<SimulationPanel>,
    private val program: CncProgram,
    private val timeline: SimulationPlaybackTimeline?,
    private val preferences: AppPreferenceState,
    private val result: MutableState<AnalysisResult?>,
    private val programMenuExpanded: MutableState<Boolean>,
    private val displayedProgramTitle: String,
    private val folderDisplayName: String,
    private val libraryPrograms: List<CncProgram>,
    private val onSelectProgram: (String) -> Unit,
    private val displayedSourceLine: Int?,
    private val programValue: TextFieldValue,
    private val simulationProgramListState: LazyListState,
    private val followProgramPlayback: MutableState<Boolean>,
    private val focusedDiagnosticLine: MutableState<Int?>,
    private val selectedBrowseLine: MutableState<Int?>,
    private val selectedPathPointIndex: MutableState<Int?>,
    private val playing: MutableState<Boolean>,
    private val singleBlockDestination: MutableState<Int?>,
    private val progress: MutableFloatState,
    private val presentedSourceProgramName: MutableState<String?>,
    private val stopMarkedLines: MutableState<Set<Int>>,
    private val lastPausedStopLine: MutableState<Int?>,
    private val variableQuery: MutableState<String>,
) {
    // The ColumnScope is passed in explicitly so that the panel Box can use the column-only weight
    // modifier.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // When fullScreenPath is true, nothing is emitted, so the caller's other content gets
            // the whole column.
            if (!fullScreenPath.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(simulationToolbarHeight.dp)
                        .background(CncColors.canvas)
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(shape = RoundedCornerShape(8.dp), color = CncColors.elevatedSurface) {
                        SimulationToolbarRow(panel, program, timeline, preferences, result)
                    }
                    // weight(1f) gives the program menu whatever width is left after the panel
                    // switcher and the fixed 82 dp edit button.
                    BoxWithConstraints(modifier = Modifier.weight(1f)) {
                        SimulationToolbarMenu(programMenuExpanded, displayedProgramTitle, folderDisplayName, libraryPrograms, program, onSelectProgram, preferences)
                    }
                    // Before calling onEdit, the guide is cleared only when it is on the
                    // SIMULATION_EDIT step. Any other guide step stays as it is.
                    Surface(onClick = { if (interactiveGuideStep == InteractiveGuideStep.SIMULATION_EDIT) onInteractiveGuideStepChanged(null); onEdit() }, modifier = Modifier.width(82.dp).height(36.dp), shape = RoundedCornerShape(7.dp), color = CncColors.accent.copy(alpha = 0.10f)) { SimulationEditLabel(preferences) }
                }
                // The panel area takes a 0.36 weight of the column's leftover height, shared in
                // proportion with any other weighted children the caller adds.
                Box(with(columnScope) { Modifier.fillMaxWidth().weight(0.36f) }.padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
                    when (panel.value) {
                        SimulationPanel.PROGRAM -> {
                            // Keying on the program id and the presented source program name
                            // resets the editor's remembered state whenever either one changes.
                            key(program.id, presentedSourceProgramName.value) {
                                // The highlighted line follows this precedence: diagnostic focus,
                                // then the browse selection, then the playback line if it is
                                // positive. For example, focused null, browse 12 and playback 40
                                // give 12.
                                val activeProgramLine = focusedDiagnosticLine.value ?: selectedBrowseLine.value ?: displayedSourceLine?.takeIf { it > 0 }
                                val stopProgramLines = stopMarkedLines.value
                                // The line the editor scrolls to uses the same precedence, but the
                                // browse line must be positive. The playback line counts only
                                // while followProgramPlayback is true, so turning following off
                                // stops the view from chasing playback.
                                val visibleProgramLine = focusedDiagnosticLine.value ?: selectedBrowseLine.value?.takeIf { it > 0 }
                                    ?: displayedSourceLine?.takeIf { followProgramPlayback.value && it > 0 }
                                // The editor is read-only here, and onValueChange discards any
                                // edit.
                                CncCodeEditor(
                                    value = programValue,
                                    onValueChange = { _ -> },
                                    readOnly = true,
                                    modifier = Modifier.fillMaxSize(),
                                    programFontSize = preferences.programFontSize,
                                    editorSyntaxColors = preferences.editorSyntaxColors,
                                    lineNumbers = true,
                                    listState = simulationProgramListState,
                                    activeLine = activeProgramLine,
                                    stopLines = stopProgramLines,
                                    displayedLine = visibleProgramLine,
                                    onFocusTap = {
                                        followProgramPlayback.value = false
                                        focusedDiagnosticLine.value = null
                                        selectedBrowseLine.value = null
                                    },
                                    onLineTap = { selectedLine ->
                                        followProgramPlayback.value = true
                                        focusedDiagnosticLine.value = null
                                        selectedPathPointIndex.value = null
                                        playing.value = false
                                        singleBlockDestination.value = null
                                        if (progress.floatValue <= 0f || progress.floatValue >= 1f) {
                                            // At the very start (progress 0) or end (progress 1),
                                            // a tap only marks the line for browsing and leaves
                                            // progress unchanged.
                                            selectedBrowseLine.value = selectedLine
                                        } else {
                                            // In mid-playback, the browse selection is cleared and
                                            // playback seeks instead. If the timeline is null, or
                                            // it returns no progress for that line of the
                                            // presented program, progress stays where it was.
                                            selectedBrowseLine.value = null
                                            timeline?.progressForSourceLocation(presentedSourceProgramName.value, selectedLine)?.let {
                                                progress.floatValue = it
                                            }
                                        }
                                    },
                                    onStopToggle = { lineNumber ->
                                        stopMarkedLines.value =
                                            if (lineNumber in stopMarkedLines.value) {
                                                // A new Set is assigned rather than mutated, so that
                                                // the state change is observed and the editor
                                                // recomposes.
                                                stopMarkedLines.value - lineNumber
                                            } else {
                                                stopMarkedLines.value + lineNumber
                                            }
                                        if (lastPausedStopLine.value == lineNumber && lineNumber !in stopMarkedLines.value) {
                                            // When the stop that last paused playback is unmarked,
                                            // its paused-line record is dropped as well, so it no
                                            // longer refers to a line without a marker.
                                            lastPausedStopLine.value = null
                                        }
                                    },
                                )
                            }
                        }
                        SimulationPanel.VARIABLES -> {
                            // The variable map is recomputed from the current analysis result on
                            // each recomposition of this panel.
                            val variables = SimulationPresentation.variablePanelValues(result.value)
                            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 6.dp)) {
                                item { VariablesHeader(variableQuery, preferences) }
                                // The empty message is added below the header, which stays visible
                                // so the query field is still available.
                                if (variables.isEmpty()) {
                                    item { VariablesEmptyMessage(preferences) }
                                }
                                // Names are sorted, then matched case-insensitively against the
                                // trimmed query, and a blank query keeps every entry. For example,
                                // the query " ab " becomes "ab", which matches "TAB" but not
                                // "A_B".
                                val filteredVariables = variables
                                    .toSortedMap()
                                    .filter { (name, _) ->
                                        variableQuery.value.isBlank() || name.contains(variableQuery.value.trim(), ignoreCase = true)
                                    }
                                    .toList()
                                // Variable names come from map keys, so they are unique and safe
                                // to use as stable list item keys.
                                items(
                                    count = filteredVariables.size,
                                    key = { index -> filteredVariables[index].first },
                                ) { index ->
                                    val (name, value) = filteredVariables[index]
                                    // The index passed on is the position in the filtered, sorted
                                    // list, not in the full variable map.
                                    VariableItem(name, value, index)
                                }
                            }
                        }
                        SimulationPanel.ERRORS -> {
                            val spanWarning = timeline?.maximumSpan(program.machineType)?.takeIf { it > 5_000.0f }?.let { span ->
                                Diagnostic(
                                    line = 0,
                                    level = DiagnosticLevel.WARNING,
                                    text = "Maximum path span ${formatSimulationNumber(span)} mm exceeds 5000 mm; geometry remains complete and maximum adaptive playback speed is used. / 刀路最大跨度超出 5000 mm；图形保持完整，并使用最高自适应播放速度。",
                                )
                            }
                            // The ordered list is recomputed only when the result's diagnostics or
                            // the span warning change, not on every recomposition.
                            val errorItems = remember(result.value?.diagnostics, spanWarning) {
                                SimulationPresentation.orderedDiagnostics(
                                    result.value?.diagnostics.orEmpty() + listOfNotNull(spanWarning),
                                )
                            }
                            LazyColumn(modifier = Modifier.fillMaxSize().background(CncColors.canvas)) {
                                // The empty message appears only when there are neither analysis
                                // diagnostics nor a span warning.
                                if (errorItems.isEmpty()) item { ErrorsEmptyMessage(preferences) }
                                // Each row gets the shared playback, selection, focus and panel
                                // state, so choosing a diagnostic can stop playback and jump to
                                // its line.
                                items(count = errorItems.size) { index ->
                                    DiagnosticRowContent(errorItems, playing, singleBlockDestination, selectedBrowseLine, focusedDiagnosticLine, panel, errorItems, preferences).invoke(this, index)
                                }
                            }
                        }
                    }
                }
            }
    }
}
