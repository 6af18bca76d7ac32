/*
 * Holds one immutable snapshot of the app's user settings: safety notices, language and units,
 * library sorting and filters, editor font, keyboard and shortcut templates, syntax colors, and
 * simulation display sizes and colors. Its one derived property flattens the shortcut templates
 * into text.
 */
package com.torrotix.android

import com.torrotix.android.editor.CncShortcutTemplate
import com.torrotix.android.editor.EditorSyntaxKind

/**
 * As a data class, it gets equality and copy from all constructor values. Only
 * dismissedTrialIntroduction has a default (false), so every other setting must be passed.
 */
data class AppPreferenceState(
    val acceptedSafetyDisclaimer: Boolean,
    val acceptedSimulationSafetyNotice: Boolean,
    val simulationGestureHintDismissed: Boolean,
    val simulationGestureTool: SimulationGestureTool,
    val completedFirstUseGuide: Boolean,
    val language: AppLanguage,
    val displayUnit: DisplayUnit,
    val librarySortMode: LibrarySortMode,
    val libraryDisplayMode: LibraryDisplayMode,
    val showFanucSamples: Boolean,
    val showSiemensSamples: Boolean,
    val lastLibraryFolderId: String,
    val programFontSize: Int,
    val editorUsesSystemKeyboard: Boolean,
    val editorKeyboardHintDismissed: Boolean,
    val editorShortcutTemplates: List<CncShortcutTemplate>,
    val editorSyntaxColors: Map<EditorSyntaxKind, Int>,
    val simulationShowAxes: Boolean,
    val simulationAxisSize: Int,
    val simulationToolMarkerSize: Int,
    val simulationMeasurementMarkerSize: Int,
    val simulationHudFontSize: Int,
    val simulationColors: Map<SimulationColorRole, Int>,
    val dismissedTrialIntroduction: Boolean = false
) {
    /**
     * Recomputed on each access by joining template titles with newlines, so titles "G0" and "G1"
     * give "G0\nG1". An empty list gives an empty string.
     */
    val editorShortcutTemplateText: String
        get() = editorShortcutTemplates.joinToString("\n") { it.title }
}
