/*
 * Supplies the rows and small pieces of the simulation screen: the variables list, the empty
 * messages, the panel tabs, the program switcher menu and the root page of the simulation
 * settings. None of them holds state of its own. Every selection, flag and draft is a MutableState
 * owned by the caller, and each piece reads or writes it directly. A tapped diagnostic stops
 * playback, clears the pending destination and browse line, and moves to the program panel.
 * Settings rows either switch simulationSettingsPage or, for offsets and axis mapping, apply the
 * drafts and hand over to another page.
 */
package com.torrotix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.simulation.DiagnosticLevel
import com.torrotix.android.simulation.SimulationPlaybackTimeline
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun VariablesHeader(variableQuery: MutableState<String>, preferences: AppPreferenceState) {
    // The field writes straight into variableQuery, which the caller owns.
    OutlinedTextField(
        value = variableQuery.value,
        onValueChange = { variableQuery.value = it },
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        singleLine = true,
        placeholder = { Text(text(preferences.language, "Search variables", "搜索变量")) },
    )
}

@Composable
internal fun VariablesEmptyMessage(preferences: AppPreferenceState) {
    Text(text(preferences.language, "No variables", "暂无变量"), color = CncColors.secondaryText, modifier = Modifier.padding(8.dp))
}

@Composable
internal fun VariableItem(name: String, value: Double, index: Int) {
    // A divider goes above every item but the first, so the list has no line at its top.
    if (index > 0) HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(name, Modifier.weight(1f), fontFamily = FontFamily.Monospace)
        // The Double is narrowed to Float because formatSimulationNumber is called with a Float
        // here.
        Text(formatSimulationNumber(value.toFloat()), fontFamily = FontFamily.Monospace)
    }
}

@Composable
internal fun ErrorsEmptyMessage(preferences: AppPreferenceState) {
    Text(text(preferences.language, "No warnings or errors", "无警告或错误"), color = CncColors.secondaryText, modifier = Modifier.padding(16.dp))
}

/** Tapping a diagnostic stops playback, marks its line and shows it in the program panel. */
internal fun DiagnosticClickAction(
    item: Diagnostic,
    playing: MutableState<Boolean>,
    singleBlockDestination: MutableState<Int?>,
    selectedBrowseLine: MutableState<Int?>,
    focusedDiagnosticLine: MutableState<Int?>,
    panel: MutableState<SimulationPanel>,
): () -> Unit = {
    playing.value = false
    singleBlockDestination.value = null
    selectedBrowseLine.value = null
    focusedDiagnosticLine.value = item.line
    panel.value = SimulationPanel.PROGRAM
}

/** The panel tabs; the errors tab counts the errors and warnings of the analysis. */
@Composable
internal fun SimulationToolbarRow(
    panel: MutableState<SimulationPanel>,
    program: CncProgram,
    timeline: SimulationPlaybackTimeline?,
    preferences: AppPreferenceState,
    result: MutableState<AnalysisResult?>,
) {
    // Every diagnostic whose level is not INFO counts, and with no result yet the count is 0. For
    // example, 2 errors, 1 warning and 4 info notes give 3.
    val problems = result.value?.diagnostics.orEmpty().count { it.level != DiagnosticLevel.INFO }
    Row {
        // One button per SimulationPanel entry, in declaration order; tapping a button only sets
        // panel.
        SimulationPanel.entries.forEach { option ->
            val label = when (option) {
                SimulationPanel.PROGRAM -> text(preferences.language, "Program", "程序")
                SimulationPanel.VARIABLES -> text(preferences.language, "Variables", "变量")
                // The count is appended only when it is positive, so a clean analysis reads just
                // Warnings.
                SimulationPanel.ERRORS -> text(preferences.language, "Warnings", "警告") + if (problems > 0) " $problems" else ""
            }
            TextButton(onClick = { panel.value = option }) {
                // The active tab is drawn in the accent color and the others in secondary text.
                Text(label, color = if (panel.value == option) CncColors.accent else CncColors.secondaryText, maxLines = 1)
            }
        }
    }
}

/** The program title; it opens a list of the programs of the same folder to simulate instead. */
@Composable
internal fun SimulationToolbarMenu(
    programMenuExpanded: MutableState<Boolean>,
    displayedProgramTitle: String,
    folderDisplayName: String,
    libraryPrograms: List<CncProgram>,
    program: CncProgram,
    onSelectProgram: (String) -> Unit,
    preferences: AppPreferenceState,
) {
    Box {
        // The title itself opens the menu; a long title is cut to one line with an ellipsis.
        Text(
            displayedProgramTitle,
            Modifier.clickable { programMenuExpanded.value = true }.padding(vertical = 8.dp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Dismissing the menu without a choice only closes it.
        DropdownMenu(expanded = programMenuExpanded.value, onDismissRequest = { programMenuExpanded.value = false }) {
            Text(folderDisplayName, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = CncColors.secondaryText, fontSize = CncTypeScale.S)
            // Only programs with the current program's folderId are listed, and the current one is
            // drawn in the accent color. Choosing the current program just closes the menu; any
            // other is passed by id to onSelectProgram.
            libraryPrograms.filter { it.folderId == program.folderId }.forEach { candidate ->
                DropdownMenuItem(
                    text = { Text(candidate.name, color = if (candidate.id == program.id) CncColors.accent else CncColors.primaryText) },
                    onClick = {
                        programMenuExpanded.value = false
                        if (candidate.id != program.id) onSelectProgram(candidate.id)
                    },
                )
            }
        }
    }
}

@Composable
internal fun SimulationEditLabel(preferences: AppPreferenceState) {
    Box(contentAlignment = Alignment.Center) {
        // A plain centered label with no click handling of its own.
        Text(text(preferences.language, "Edit", "编辑"), color = CncColors.accent, fontWeight = FontWeight.SemiBold)
    }
}

/** The root page of the simulation settings: one row per page, the display switches and the axis mapping. */
@Composable
internal fun ColumnScope.GeneralSettings(
    preferences: AppPreferenceState,
    simulationSettingsPage: MutableState<SimulationSettingsPage?>,
    onSimulationShowAxesChanged: (Boolean) -> Unit,
    showRapidPath: MutableState<Boolean>,
    program: CncProgram?,
    applySimulationPresentationSettings: () -> Unit,
    returnToSimulationSettingsAfterAxisMapping: MutableState<Boolean>,
    showingSimulationSettings: MutableState<Boolean>,
    showingMillingAxisMapping: MutableState<Boolean>,
    showingCoordinateCompensation: MutableState<Boolean>,
    showingReferenceSettings: MutableState<Boolean>,
    rapidFeedDraft: MutableState<String>,
    precisionDraftUsesAutomatic: MutableState<Boolean>,
    axisSizeDraft: MutableFloatState,
    toolMarkerSizeDraft: MutableFloatState,
    measurementMarkerSizeDraft: MutableFloatState,
    programFontSizeDraft: MutableFloatState,
    hudFontSizeDraft: MutableFloatState,
) {
    // Local row helper: label on the left, value on the right in secondary text, at least 46 dp
    // tall, with a divider after every row.
    @Composable
    fun row(label: String, value: String, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Text(value, color = CncColors.secondaryText)
        }
        HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
    }
    val language = preferences.language
    // The values shown are the drafts held by the caller, not the saved preferences.
    row(text(language, "Speed Preset", "速度预设"), "${rapidFeedDraft.value} mm/min") { simulationSettingsPage.value = SimulationSettingsPage.SPEED }
    row(text(language, "Simulation Precision", "仿真精度"), if (precisionDraftUsesAutomatic.value) text(language, "Automatic", "自动") else text(language, "Custom", "自定义")) { simulationSettingsPage.value = SimulationSettingsPage.PRECISION }
    // The three marker sizes are truncated to whole numbers, in the order axis, tool, measurement;
    // a draft of 12.7 shows as 12.
    row(text(language, "View Markers", "视图标记"), "${axisSizeDraft.floatValue.toInt()} / ${toolMarkerSizeDraft.floatValue.toInt()} / ${measurementMarkerSizeDraft.floatValue.toInt()}") { simulationSettingsPage.value = SimulationSettingsPage.MARKERS }
    row(text(language, "Program Display", "程序显示"), "${programFontSizeDraft.floatValue.toInt()} / ${hudFontSizeDraft.floatValue.toInt()}") { simulationSettingsPage.value = SimulationSettingsPage.PROGRAM_DISPLAY }
    // The colors page has no summary value, so the right side stays blank.
    row(text(language, "View Colors", "视图颜色"), "") { simulationSettingsPage.value = SimulationSettingsPage.VIEW_COLORS }
    Row(Modifier.fillMaxWidth().heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text(language, "Show XYZ axes", "显示 XYZ"), Modifier.weight(1f))
        // This switch reads the saved preference and reports changes through the callback, while
        // the rapid path switch below edits a caller-held state directly.
        Switch(preferences.simulationShowAxes, onSimulationShowAxesChanged)
    }
    Row(Modifier.fillMaxWidth().heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text(language, "Show rapid path", "显示快移路径"), Modifier.weight(1f))
        Switch(showRapidPath.value, { showRapidPath.value = it })
    }
    // The offsets row and the mapping row below run the same four steps in order: apply the
    // presentation settings, raise returnToSimulationSettingsAfterAxisMapping, hide the simulation
    // settings, then show their own page.
    row(text(language, "Work Coordinate Offsets", "工件坐标系偏置"), "G54…") {
        applySimulationPresentationSettings()
        returnToSimulationSettingsAfterAxisMapping.value = true
        showingSimulationSettings.value = false
        showingCoordinateCompensation.value = true
    }
    // Shown only for a milling program; with no program, or any other machine type, both the row
    // and its divider are absent.
    if (program?.machineType == MachineType.MILLING) {
        HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
        row(text(language, "Linear Auxiliary-Axis Mapping", "直线辅助轴映射"), "U / V / W") {
            applySimulationPresentationSettings()
            returnToSimulationSettingsAfterAxisMapping.value = true
            showingSimulationSettings.value = false
            showingMillingAxisMapping.value = true
        }
    }
}
