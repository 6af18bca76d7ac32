/*
 * Builds the entries of the simulation screen's overflow dropdown from state that the caller owns
 * and passes in through the constructor. Each entry first collapses the menu by clearing
 * simulationMoreExpanded. It then does one of four things: raises a flag that another composable
 * reads, changes the path display mode, shares an analysis report, or hands a controller and
 * machine type to onSelectSystem. The settings entry copies the current values into draft states
 * before it opens the settings view. Every label goes through text(), which picks between the
 * English and Chinese string using preferences.language.
 */
package com.torrotix.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.SimulationPathDisplayMode
import com.torrotix.android.simulation.SimulationStatistics
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownDivider
import com.torrotix.android.ui.CncDropdownMenuItem
import com.torrotix.android.ui.CncTypeScale

/**
 * Keeps no state of its own, so writing to any MutableState here recomposes whatever reads it
 * elsewhere. statistics, hasBlockingErrors, program and context are plain values fixed when the
 * instance is built, so later changes to them are only seen through a new instance.
 */
internal class SimulationDropdownMenuContent(
    private val precisionDraftUsesAutomatic: MutableState<Boolean>,
    private val customArcStepLengthMm: MutableState<Double?>,
    private val precisionDraftStep: MutableFloatState,
    private val rapidFeedDraft: MutableState<String>,
    private val rapidFeedRate: MutableFloatState,
    private val axisSizeDraft: MutableFloatState,
    private val preferences: AppPreferenceState,
    private val toolMarkerSizeDraft: MutableFloatState,
    private val measurementMarkerSizeDraft: MutableFloatState,
    private val programFontSizeDraft: MutableFloatState,
    private val hudFontSizeDraft: MutableFloatState,
    private val simulationSettingsPage: MutableState<SimulationSettingsPage?>,
    private val showingSimulationSettings: MutableState<Boolean>,
    private val showingToolCompensation: MutableState<Boolean>,
    private val pathDisplayMode: MutableState<SimulationPathDisplayMode>,
    private val showingStatistics: MutableState<Boolean>,
    private val statistics: SimulationStatistics?,
    private val hasBlockingErrors: Boolean,
    private val result: MutableState<AnalysisResult?>,
    private val showingExportFailure: MutableState<Boolean>,
    private val context: Context,
    private val program: CncProgram,
    private val simulationMoreExpanded: MutableState<Boolean>,
    private val onSelectSystem: (Controller, MachineType) -> Unit,
) {
    /**
     * Written as a ColumnScope extension so it can be called inside the dropdown's column, where
     * items are laid out top to bottom in call order.
     */
    @Composable
    internal fun ColumnScope.IsolatedSimulationDropdownMenu()
    {
        // Seeds every draft from the live values so the settings view starts from them. Automatic
        // precision is on only when no custom arc step exists, and the step slider then falls back
        // to 0.5. For example, a custom step of 0.2 gives automatic off and a slider value of 0.2.
        // Clearing simulationSettingsPage before showing the view opens it at its top level
        // instead of a previously visited page.
        CncDropdownMenuItem({ Text(text(preferences.language, "Simulation Settings", "仿真设置")) }, onClick = { simulationMoreExpanded.value = false
            precisionDraftUsesAutomatic.value = customArcStepLengthMm.value == null
            precisionDraftStep.floatValue = (customArcStepLengthMm.value ?: 0.5).toFloat()
            rapidFeedDraft.value = formatSimulationNumber(rapidFeedRate.floatValue)
            axisSizeDraft.floatValue = preferences.simulationAxisSize.toFloat()
            toolMarkerSizeDraft.floatValue = preferences.simulationToolMarkerSize.toFloat()
            measurementMarkerSizeDraft.floatValue = preferences.simulationMeasurementMarkerSize.toFloat()
            programFontSizeDraft.floatValue = preferences.programFontSize.toFloat()
            hudFontSizeDraft.floatValue = preferences.simulationHudFontSize.toFloat()
            simulationSettingsPage.value = null
            showingSimulationSettings.value = true }, leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) })
        CncDropdownDivider()
        // Only raises showingToolCompensation; the compensation UI itself is drawn wherever that
        // flag is read.
        CncDropdownMenuItem({ Text(text(preferences.language, "Tool Compensation", "刀补")) }, onClick = { simulationMoreExpanded.value = false
            showingToolCompensation.value = true }, leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) })
        // A non-clickable section header. The Export and System headers below use the same
        // styling, kept to one line with an ellipsis.
        Text(
            text = text(preferences.language, "Path Display", "路径显示"),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.l,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // Rough and Precise share the single pathDisplayMode state. The selected highlight and the
        // check icon are both derived from it, so only the current mode is marked. If the mode is
        // any other value, neither item is marked.
        val isRoughMode = pathDisplayMode.value == SimulationPathDisplayMode.ROUGH
        CncDropdownMenuItem({ Text(text(preferences.language, "Rough Path", "粗路径")) }, onClick = { pathDisplayMode.value = SimulationPathDisplayMode.ROUGH
            simulationMoreExpanded.value = false }, trailingIcon = { if (pathDisplayMode.value == SimulationPathDisplayMode.ROUGH) Icon(Icons.Default.Check, contentDescription = null) }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }, selected = isRoughMode)
        val isPreciseMode = pathDisplayMode.value == SimulationPathDisplayMode.PRECISE
        CncDropdownMenuItem({ Text(text(preferences.language, "Precise Path", "精路径")) }, onClick = { pathDisplayMode.value = SimulationPathDisplayMode.PRECISE
            simulationMoreExpanded.value = false }, trailingIcon = { if (pathDisplayMode.value == SimulationPathDisplayMode.PRECISE) Icon(Icons.Default.Check, contentDescription = null) }, leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) }, selected = isPreciseMode)
        // Unlike the export entry, this item raises its flag without checking whether statistics
        // is null.
        CncDropdownMenuItem({ Text(text(preferences.language, "Machining Statistics", "加工统计")) }, onClick = { simulationMoreExpanded.value = false
            showingStatistics.value = true }, leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) })
        CncDropdownDivider()
        Text(
            text = text(preferences.language, "Export", "导出"),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.l,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // The menu closes before the export check runs, so a failure is reported through
        // showingExportFailure rather than inside the menu.
        CncDropdownMenuItem({ Text(text(preferences.language, "Create analysis report", "生成分析报告")) }, onClick = { simulationMoreExpanded.value = false
            if (hasBlockingErrors || statistics == null || (result.value?.points?.size ?: 0) < 2) {
                showingExportFailure.value = true
            } else {
                // Reached only when the check above passed, so statistics is non-null here and can
                // be passed directly. The points and executed block count are read again from
                // result.value, with an empty list and 0 as fallbacks.
                shareSimulationReport(
                    context,
                    preferences.language,
                    result.value?.points.orEmpty(),
                    program,
                    statistics,
                    result.value?.executedBlockCount ?: 0,
                )
            } }, leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) })
        CncDropdownDivider()
        Text(
            text = text(preferences.language, "System", "系统"),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.l,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // Lists the four fixed controller and machine-type pairs, each with its localized label.
        // An entry is marked when both parts match the program's current controller and machine
        // type, so at most one entry is checked.
        listOf(
            Triple(Controller.FANUC, MachineType.TURNING, text(preferences.language, "FANUC Turning", "FANUC 车削")),
            Triple(Controller.FANUC, MachineType.MILLING, text(preferences.language, "FANUC Milling", "FANUC 铣削")),
            Triple(Controller.SIEMENS, MachineType.TURNING, text(preferences.language, "SIEMENS Turning", "SIEMENS 车削")),
            Triple(Controller.SIEMENS, MachineType.MILLING, text(preferences.language, "SIEMENS Milling", "SIEMENS 铣削")),
        ).forEach { (controller, machineType, label) ->
            val selected = program.controller == controller && program.machineType == machineType
            // Tapping closes the menu and then calls onSelectSystem. This happens even for the
            // entry that is already selected.
            CncDropdownMenuItem(
                { Text(label) },
                onClick = {
                    simulationMoreExpanded.value = false
                    onSelectSystem(controller, machineType)
                },
                selected = selected,
                trailingIcon = { if (selected) Icon(Icons.Default.Check, contentDescription = null) },
            )
        }
    }
}
