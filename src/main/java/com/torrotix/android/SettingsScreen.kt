/*
 * Draws the app settings page and the dialogs it opens. Each dialog is driven by a remembered
 * flag: its row raises the flag, its dismissal clears it, and the dialog is composed after the
 * page column while the flag is set. Choices are written through small reference objects built
 * from appPreferences. The page reads values back from the preferences snapshot passed in, so a
 * change shows once the caller recomposes with new preferences. The page is left only through
 * onOpenScreen, and updates are checked only through onCheckForUpdate.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDoneHeaderAction
import com.torrotix.android.ui.CncFullScreenModal
import com.torrotix.android.ui.CncSettingsRow
import com.torrotix.android.ui.CncSettingsSection
import com.torrotix.android.ui.CncTypeScale

/**
 * The settings page. Guide, contact and onboarding are pages of their own reached through
 * onOpenScreen (LIBRARY closes settings); the safety notice is reviewed by raising reviewingSafety.
 */
@Composable
internal fun SettingsScreen(
    preferences: AppPreferenceState,
    appPreferences: AppPreferences,
    reviewingSafety: MutableState<Boolean>,
    checkingForUpdate: Boolean,
    onOpenScreen: (Screen) -> Unit,
    onCheckForUpdate: () -> Unit,
) {
    // Read once per composition and used for every label below.
    val language = preferences.language
    val showingLanguage = remember { mutableStateOf(false) }
    val showingDisplayUnit = remember { mutableStateOf(false) }
    val showingSamples = remember { mutableStateOf(false) }
    val showingGestureTool = remember { mutableStateOf(false) }
    // Holds the reset the user picked, library or editor. A non-null value shows one shared
    // confirmation prompt, which runs that reset on Restore.
    val pendingReset = remember { mutableStateOf<(() -> Unit)?>(null) }
    val confirmingSimulationReset = remember { mutableStateOf(false) }
    // Set after the simulation reset is confirmed and handed to ResetSimulationSettingsSection;
    // this page only ever sets it to true.
    val didResetSimulationSettings = remember { mutableStateOf(false) }
    // These lists are indexed by enum ordinal, so they must stay in the declaration order of
    // DisplayUnit and SimulationGestureTool. For example, a gesture tool with ordinal 2 reads
    // Rotate.
    val unitLabels = listOf(text(language, "Metric (mm)", "公制 (mm)"), text(language, "Imperial (inch)", "英制 (inch)"))
    val toolLabels = listOf(text(language, "Combined Gesture", "综合手势"), text(language, "Pan", "平移"), text(language, "Rotate", "旋转"))
    Column(Modifier.fillMaxSize().background(CncColors.surface)) {
        CncAppHeaderBar(
            title = text(language, "Settings", "设置"),
            actions = { CncDoneHeaderAction(language) { onOpenScreen(Screen.LIBRARY) } },
        )
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SettingsSectionTitle(text(language, "General", "通用"))
            CncSettingsSection {
                CncSettingsRow(
                    text(language, "Language", "语言"),
                    listOf(text(language, "System", "跟随系统"), "简体中文", "English")[language.ordinal],
                ) { showingLanguage.value = true }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Display Unit", "显示单位"), unitLabels[preferences.displayUnit.ordinal]) {
                    showingDisplayUnit.value = true
                }
            }
            SettingsSectionTitle(text(language, "Program Library", "程序库"))
            CncSettingsSection {
                CncSettingsRow(text(language, "Show Samples", "显示示例程序")) { showingSamples.value = true }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Reset Library Settings", "重置程序库设置"), chevron = false) {
                    pendingReset.value = ResetLibraryPreferencesReference(appPreferences)
                }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Reset Editor Settings", "重置编辑器设置"), chevron = false) {
                    pendingReset.value = ResetEditorPreferencesReference(appPreferences)
                }
            }
            SettingsSectionTitle(text(language, "Simulation", "仿真"))
            CncSettingsSection {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SettingsCheckRow(text(language, "Show Axes", "显示坐标轴"), preferences.simulationShowAxes) {
                        // Writes the opposite of the current value; the check follows once
                        // preferences come back updated.
                        SetSimulationShowAxesRef(appPreferences)(!preferences.simulationShowAxes)
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Gesture Tool", "手势工具"), toolLabels[preferences.simulationGestureTool.ordinal]) {
                    showingGestureTool.value = true
                }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                // Draws the simulation reset entry. It receives confirmingSimulationReset, which
                // raises the prompt at the end of this function, and the flag that prompt sets
                // after resetting.
                with(ResetSimulationSettingsSection(confirmingSimulationReset, preferences, didResetSimulationSettings)) { invoke() }
            }
            SettingsSectionTitle(text(language, "Help", "帮助"))
            CncSettingsSection {
                CncSettingsRow(text(language, "User Guide", "使用指南")) { onOpenScreen(Screen.GUIDE) }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Replay First-use Guide", "重新播放新手引导")) { onOpenScreen(Screen.ONBOARDING) }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Safety Notice", "安全声明")) { reviewingSafety.value = true }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(text(language, "Contact Developer", "联系开发者")) { onOpenScreen(Screen.CONTACT) }
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                CncSettingsRow(
                    text(language, "Check for Updates", "检查更新"),
                    if (checkingForUpdate) text(language, "Checking…", "正在检查…") else BuildConfig.VERSION_NAME,
                    chevron = false,
                    onClick = onCheckForUpdate,
                )
            }
        }
    }
    if (showingLanguage.value) {
        // SettingsLanguageContent is built with the setter, the preferences and the showing flag,
        // then invoked to compose it.
        SettingsLanguageContent(language, LanguageReference(appPreferences), preferences, showingLanguage)()
    }
    if (showingDisplayUnit.value) {
        val setUnit = DisplayUnitReference(appPreferences)
        SettingsChoiceDialog(
            language, text(language, "Display Unit", "显示单位"),
            DisplayUnit.entries.map { unit -> unitLabels[unit.ordinal] to { setUnit(unit) } },
            preferences.displayUnit.ordinal,
        ) { showingDisplayUnit.value = false }
    }
    if (showingGestureTool.value) {
        val setTool = SetSimulationGestureToolRef(appPreferences)
        SettingsChoiceDialog(
            language, text(language, "Gesture Tool", "手势工具"),
            SimulationGestureTool.entries.map { tool -> toolLabels[tool.ordinal] to { setTool(tool) } },
            preferences.simulationGestureTool.ordinal,
        ) { showingGestureTool.value = false }
    }
    if (showingSamples.value) {
        SettingsDetailDialog(language, text(language, "Show Samples", "显示示例程序"), { showingSamples.value = false }) {
            SampleProgramSettingsDialogSection(
                preferences.showFanucSamples,
                preferences.showSiemensSamples,
                remember(appPreferences) { SampleVisibilityReference(appPreferences) },
            )
            HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
            SampleProgramSettingsDialogNote(language)
        }
    }
    // Restore runs the stored reset and then clears it, which closes the prompt; Cancel or any
    // dismissal clears it without resetting.
    pendingReset.value?.let { reset ->
        SettingsResetPrompt(language, { reset(); pendingReset.value = null }) { pendingReset.value = null }
    }
    if (confirmingSimulationReset.value) {
        // The steps run in order: reset the simulation preferences, mark the reset as done, then
        // close the prompt.
        SettingsResetPrompt(language, {
            ResetSimulationPreferencesRef(appPreferences)()
            didResetSimulationSettings.value = true
            confirmingSimulationReset.value = false
        }) { confirmingSimulationReset.value = false }
    }
}

@Composable
private fun SettingsSectionTitle(title: String) {
    Text(title, Modifier.padding(start = 32.dp, top = 16.dp), color = CncColors.secondaryText, fontSize = CncTypeScale.m)
}

@Composable
private fun SettingsResetPrompt(language: AppLanguage, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Restore is drawn in the theme's error color while Cancel is the emphasized action, and any
    // dismissal counts as Cancel.
    IosActionPromptDialog(
        title = text(language, "Restore the defaults?", "恢复默认设置？"),
        message = null,
        actions = listOf(
            IosPromptAction(text(language, "Restore", "恢复"), MaterialTheme.colorScheme.error, onClick = onConfirm),
            IosPromptAction(text(language, "Cancel", "取消"), emphasized = true, onClick = onDismiss),
        ),
        onDismiss = onDismiss,
    )
}

/** A settings sub-page over the settings: header with back, then one settings card. */
@Composable
private fun SettingsDetailDialog(
    language: AppLanguage,
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The back button and the modal's own dismissal both call onDismiss, so either one closes the
    // sub-page the same way.
    CncFullScreenModal(onDismiss = onDismiss) {
        Column(Modifier.fillMaxSize().background(CncColors.surface)) {
            CncAppHeaderBar(title, navigationIcon = { SettingsDetailDialogBackButton(language, onDismiss) })
            // The content gets 16 dp of side padding inside the card, and callers add their rows
            // to this column.
            CncSettingsSection { Column(Modifier.padding(horizontal = 16.dp), content = content) }
        }
    }
}

/** One choice per option (label and action); the row at selectedIndex carries the check. */
@Composable
internal fun SettingsChoiceDialog(
    language: AppLanguage,
    title: String,
    options: List<Pair<String, () -> Unit>>,
    selectedIndex: Int,
    onDismiss: () -> Unit,
) {
    // The rows and their check are drawn by SettingsChoiceDialogList from the same options and
    // index.
    SettingsDetailDialog(language, title, onDismiss) { SettingsChoiceDialogList(options, selectedIndex) }
}

/** A row that flips one setting; the check shows while it is on. */
@Composable
internal fun SettingsCheckRow(title: String, checked: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target, at least 48 dp tall.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), fontSize = CncTypeScale.l)
        // No icon is shown when unchecked, so an off setting shows only its title; the check has
        // no content description.
        if (checked) Icon(Icons.Default.Check, contentDescription = null, tint = CncColors.accent)
    }
}
