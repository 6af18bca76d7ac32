/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes them as an
 * observable AppPreferenceState. The state is read once through load() when the object is built.
 * Most setters then pass a copy-transform to update(), which writes the whole state back and
 * publishes the new value. Shortcut templates are the exception: saveShortcuts() commits them
 * synchronously and publishes only after the stored text reads back equal. load() also migrates
 * marker sizes from older keys and clamps or snaps numeric values into their allowed ranges, while
 * the top-level helpers snap HUD font sizes, choose English or Simplified Chinese text, and scale
 * marker sizes to pixels.
 */
package com.torrotix.android

import android.content.Context
import kotlin.math.abs
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppPreferences(context: Context) {
    /**
     * Every key below lives in this one file, so renaming the file would make load() start all
     * settings from their defaults.
     */
    private val preferences = context
        .getSharedPreferences("app_preferences_v1", Context.MODE_PRIVATE)
    /**
     * This is declared after preferences because property initialisers run in order, so load() can
     * already read the file and the flow starts with the stored values rather than with defaults.
     */
    private val _state = MutableStateFlow(load())
    /**
     * This is a read-only view: callers observe changes but can only alter settings through the
     * methods here, which keeps the flow and the stored file in step.
     */
    val state: StateFlow<AppPreferenceState> = _state

    fun dismissTrialIntroduction() = update { it.copy(dismissedTrialIntroduction = true) }
    fun acceptSafetyDisclaimer() =
        update { it.copy(acceptedSafetyDisclaimer = true) }
    fun acceptSimulationSafetyNotice() =
        update { it.copy(acceptedSimulationSafetyNotice = true) }
    fun dismissSimulationGestureHint() =
        update { it.copy(simulationGestureHintDismissed = true) }
    fun setSimulationGestureTool(tool: SimulationGestureTool) =
        update { it.copy(simulationGestureTool = tool) }
    fun setFirstUseGuideCompleted(completed: Boolean) =
        update { it.copy(completedFirstUseGuide = completed) }
    fun setLanguage(language: AppLanguage) = update { it.copy(language = language) }
    fun setDisplayUnit(unit: DisplayUnit) = update { it.copy(displayUnit = unit) }
    fun setLibrarySortMode(mode: LibrarySortMode) =
        update { it.copy(librarySortMode = mode) }
    fun setLibraryDisplayMode(mode: LibraryDisplayMode) =
        update { it.copy(libraryDisplayMode = mode) }
    fun setSampleVisibility(showFanuc: Boolean, showSiemens: Boolean) =
        update { it.copy(showFanucSamples = showFanuc, showSiemensSamples = showSiemens) }
    /**
     * Only the unit, the layout and both sample flags return to defaults; sort mode and the last
     * folder are left as they are.
     */
    fun resetLibraryPreferences() = update {
        it.copy(
            displayUnit = DisplayUnit.METRIC,
            libraryDisplayMode = LibraryDisplayMode.LIST,
            showFanucSamples = true,
            showSiemensSamples = true,
        )
    }
    fun setLastLibraryFolderId(folderId: String) =
        update { it.copy(lastLibraryFolderId = folderId) }
    /**
     * Out-of-range sizes are clamped, so 40 becomes 30 and 8 becomes 12, matching the range load()
     * applies.
     */
    fun setEditorFontSize(size: Int) =
        update { it.copy(programFontSize = size.coerceIn(12, 30)) }
    fun setEditorUsesSystemKeyboard(enabled: Boolean) =
        update { it.copy(editorUsesSystemKeyboard = enabled) }
    fun setEditorKeyboardHintDismissed(dismissed: Boolean) =
        update { it.copy(editorKeyboardHintDismissed = dismissed) }
    /**
     * The current templates are passed to the parser along with the text, and the result of
     * saveShortcuts is returned, so false means nothing was stored and the state did not change.
     */
    fun setEditorShortcutTemplateText(text: String): Boolean {
        val templates =
            com.torrotix.android.editor.CncShortcutTemplates.fromText(
                text,
                _state.value.editorShortcutTemplates,
            )
        return saveShortcuts(templates)
    }

    /**
     * This uses the same checked save path, so on a failed write it returns false and the
     * published templates stay as they were.
     */
    fun restoreEditorShortcuts(): Boolean =
        saveShortcuts(com.torrotix.android.editor.CncShortcutTemplates.defaults)

    private fun saveShortcuts(
        templates: List<com.torrotix.android.editor.CncShortcutTemplate>,
    ): Boolean {
        val encoded = encodeShortcuts(templates)
        // commit() writes synchronously and reports success; the value is then read back and
        // compared, so the state only advances when the stored text equals what was encoded. Any
        // exception thrown during the write also counts as failure.
        val committed = runCatching {
            preferences.edit().putString(KEY_EDITOR_SHORTCUTS, encoded).commit() &&
                preferences.getString(KEY_EDITOR_SHORTCUTS, null) == encoded
        }.getOrDefault(false)
        if (!committed) return false
        // Unlike update(), this changes only the shortcut field and leaves every other stored key
        // untouched.
        _state.value = _state.value.copy(editorShortcutTemplates = templates)
        return true
    }
    /**
     * Adding a pair to the map replaces the colour for that kind and keeps the other kinds;
     * update() then writes every entry under its own prefixed key.
     */
    fun setEditorSyntaxColor(kind: com.torrotix.android.editor.EditorSyntaxKind, color: Int) =
        update { it.copy(editorSyntaxColors = it.editorSyntaxColors + (kind to color)) }
    /**
     * This also restores the default shortcuts and syntax colours, but through update(), so they
     * are written asynchronously without the read-back check that restoreEditorShortcuts uses.
     */
    fun resetEditorPreferences() = update {
        it.copy(
            programFontSize = 16,
            editorUsesSystemKeyboard = false,
            editorKeyboardHintDismissed = false,
            editorShortcutTemplates = com.torrotix.android.editor.CncShortcutTemplates.defaults,
            editorSyntaxColors = com.torrotix.android.editor.EditorSyntaxPalette.defaultArgb,
        )
    }
    fun setSimulationShowAxes(enabled: Boolean) =
        update { it.copy(simulationShowAxes = enabled) }
    /**
     * The axis size has a fixed floor of 40 and the top of axisRange as its ceiling, the same
     * bounds load() uses, so an axis value of 20 is stored as 40.
     */
    fun setSimulationMarkerSizes(axis: Int, tool: Int, measurement: Int) = update {
        it.copy(
            simulationAxisSize = axis.coerceIn(
                40,
                SimulationMarkerDefaults.axisRange.last,
            ),
            simulationToolMarkerSize =
                tool.coerceIn(SimulationMarkerDefaults.toolPointRange),
            simulationMeasurementMarkerSize =
                measurement.coerceIn(SimulationMarkerDefaults.measurementPointRange),
        )
    }
    /**
     * programFontSize is shared with the editor, so changing it here also changes the editor font,
     * and update() writes it under both the editor and the simulation key. The HUD size is
     * snapped: 13 becomes 12, 15 becomes 14 and 30 becomes 18.
     */
    fun setSimulationFontSizes(program: Int, hud: Int) = update {
        it.copy(
            programFontSize = program.coerceIn(12, 30),
            simulationHudFontSize = canonicalSimulationHudFontSize(hud),
        )
    }
    fun setSimulationColor(role: SimulationColorRole, color: Int) =
        update { it.copy(simulationColors = it.simulationColors + (role to color)) }
    /**
     * programFontSize is not reset here even though setSimulationFontSizes changes it; only
     * resetEditorPreferences sets it back to 16.
     */
    fun resetSimulationPreferences() = update {
        it.copy(
            simulationShowAxes = true,
            simulationAxisSize = 120,
            simulationToolMarkerSize = 10,
            simulationMeasurementMarkerSize = 10,
            simulationHudFontSize = 14,
            simulationColors = DEFAULT_SIMULATION_COLORS,
        )
    }

    /**
     * Enum settings are stored by name. An unknown name makes valueOf throw, which runCatching
     * turns into null so that the default is used instead. The program font size falls back from
     * the editor key to the simulation key, then to 16, before being clamped to 12..30.
     */
    private fun load() = AppPreferenceState(
        acceptedSafetyDisclaimer =
            preferences.getBoolean(KEY_ACCEPTED_SAFETY, false),
        acceptedSimulationSafetyNotice =
            preferences.getBoolean(KEY_ACCEPTED_SIMULATION_SAFETY, false),
        simulationGestureHintDismissed =
            preferences.getBoolean(KEY_SIMULATION_GESTURE_HINT_DISMISSED, false),
        simulationGestureTool = preferences.getString(KEY_SIMULATION_GESTURE_TOOL, null)
            ?.let { value -> runCatching { SimulationGestureTool.valueOf(value) }.getOrNull() }
            ?: SimulationGestureTool.GESTURE,
        completedFirstUseGuide =
            preferences.getBoolean(KEY_COMPLETED_GUIDE, false),
        language = preferences.getString(KEY_LANGUAGE, null)
            ?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
            ?: AppLanguage.SYSTEM,
        displayUnit = preferences.getString(KEY_DISPLAY_UNIT, null)
            ?.let { runCatching { DisplayUnit.valueOf(it) }.getOrNull() }
            ?: DisplayUnit.METRIC,
        librarySortMode = preferences.getString(KEY_LIBRARY_SORT, null)
            ?.let { runCatching { LibrarySortMode.valueOf(it) }.getOrNull() }
            ?: LibrarySortMode.NAME,
        libraryDisplayMode = preferences.getString(KEY_LIBRARY_DISPLAY, null)
            ?.let { runCatching { LibraryDisplayMode.valueOf(it) }.getOrNull() }
            ?: LibraryDisplayMode.LIST,
        showFanucSamples = preferences.getBoolean(KEY_SHOW_FANUC_SAMPLES, true),
        showSiemensSamples = preferences.getBoolean(KEY_SHOW_SIEMENS_SAMPLES, true),
        lastLibraryFolderId = preferences.getString(KEY_LAST_LIBRARY_FOLDER, null)
            ?: "library-root",
        programFontSize = preferences.getInt(
            KEY_EDITOR_FONT_SIZE,
            preferences.getInt("simulation_program_font_size_v1", 16),
        ).coerceIn(12, 30),
        editorUsesSystemKeyboard =
            preferences.getBoolean(KEY_EDITOR_SYSTEM_KEYBOARD, false),
        editorKeyboardHintDismissed =
            preferences.getBoolean(KEY_EDITOR_KEYBOARD_HINT_DISMISSED, false),
        editorShortcutTemplates =
            decodeShortcuts(preferences.getString(KEY_EDITOR_SHORTCUTS, null)),
        editorSyntaxColors = com.torrotix.android.editor.EditorSyntaxKind.entries.associateWith { kind ->
            preferences.getInt(
                KEY_EDITOR_SYNTAX_PREFIX + kind.name,
                com.torrotix.android.editor.EditorSyntaxPalette.defaultArgb.getValue(kind),
            )
        },
        simulationShowAxes = preferences.getBoolean(KEY_SIMULATION_SHOW_AXES, true),
        // Sizes saved under older keys are migrated when no current value exists.
        simulationAxisSize = preferences.getInt(
            KEY_SIMULATION_AXIS_SIZE,
            SimulationMarkerDefaults.migratedAxisSize(
                preferences.getInt("simulation_axis_size_v1", 120),
            ),
        ).coerceIn(40, SimulationMarkerDefaults.axisRange.last),
        simulationToolMarkerSize = preferences.getInt(
            KEY_SIMULATION_TOOL_MARKER_SIZE,
            when {
                // The tool marker size is resolved in order. The current v3 key wins; otherwise a
                // v2 value goes through the previous-size migration, a v1 value through the legacy
                // one, and failing both the size is 10. The result is clamped in every case,
                // including a value read from v3.
                preferences.contains("simulation_tool_marker_size_v2") ->
                    SimulationMarkerDefaults.migratedPreviousToolPointSize(
                        preferences.getInt("simulation_tool_marker_size_v2", 10),
                    )
                preferences.contains("simulation_tool_marker_size_v1") ->
                    SimulationMarkerDefaults.migratedLegacyPointSize(
                        preferences.getInt("simulation_tool_marker_size_v1", 10),
                    )
                else -> 10
            },
        ).coerceIn(SimulationMarkerDefaults.toolPointRange),
        simulationMeasurementMarkerSize = preferences.getInt(
            KEY_SIMULATION_MEASUREMENT_MARKER_SIZE,
            when {
                // A v2 measurement size is taken as it is, unlike the tool marker's v2 value; only
                // a v1 value is converted.
                preferences.contains("simulation_measurement_marker_size_v2") ->
                    preferences.getInt("simulation_measurement_marker_size_v2", 10)
                preferences.contains("simulation_measurement_marker_size_v1") ->
                    SimulationMarkerDefaults.migratedLegacyPointSize(
                        preferences.getInt("simulation_measurement_marker_size_v1", 10),
                    )
                else -> 10
            },
        ).coerceIn(SimulationMarkerDefaults.measurementPointRange),
        simulationHudFontSize = canonicalSimulationHudFontSize(
            preferences.getInt(KEY_SIMULATION_HUD_FONT_SIZE, 14),
        ),
        simulationColors = SimulationColorRole.entries.associateWith { role ->
            preferences.getInt(
                KEY_SIMULATION_COLOR_PREFIX + role.name,
                DEFAULT_SIMULATION_COLORS.getValue(role),
            )
        },
        dismissedTrialIntroduction =
            preferences.getBoolean("trial_introduction_dismissed", false),
    )

    /**
     * Every setter except the shortcut ones goes through here, so each call rewrites all keys from
     * the new state, not just the changed field.
     */
    private fun update(transform: (AppPreferenceState) -> AppPreferenceState) {
        val next = transform(_state.value)
        // Shortcuts are re-encoded here too, so any later setter writes the same text that
        // saveShortcuts stored.
        val editor = preferences.edit()
            .putBoolean("trial_introduction_dismissed", next.dismissedTrialIntroduction)
            .putBoolean(KEY_ACCEPTED_SAFETY, next.acceptedSafetyDisclaimer)
            .putBoolean(KEY_ACCEPTED_SIMULATION_SAFETY, next.acceptedSimulationSafetyNotice)
            .putBoolean(KEY_SIMULATION_GESTURE_HINT_DISMISSED,
                next.simulationGestureHintDismissed)
            .putString(KEY_SIMULATION_GESTURE_TOOL, next.simulationGestureTool.name)
            .putBoolean(KEY_COMPLETED_GUIDE, next.completedFirstUseGuide)
            .putString(KEY_LANGUAGE, next.language.name)
            .putString(KEY_DISPLAY_UNIT, next.displayUnit.name)
            .putString(KEY_LIBRARY_SORT, next.librarySortMode.name)
            .putString(KEY_LIBRARY_DISPLAY, next.libraryDisplayMode.name)
            .putBoolean(KEY_SHOW_FANUC_SAMPLES, next.showFanucSamples)
            .putBoolean(KEY_SHOW_SIEMENS_SAMPLES, next.showSiemensSamples)
            .putString(KEY_LAST_LIBRARY_FOLDER, next.lastLibraryFolderId)
            .putInt(KEY_EDITOR_FONT_SIZE, next.programFontSize)
            .putBoolean(KEY_EDITOR_SYSTEM_KEYBOARD, next.editorUsesSystemKeyboard)
            .putBoolean(KEY_EDITOR_KEYBOARD_HINT_DISMISSED,
                next.editorKeyboardHintDismissed)
            .putString(
                KEY_EDITOR_SHORTCUTS,
                encodeShortcuts(next.editorShortcutTemplates),
            )
        // The fluent chain is broken here because a loop is needed; the same editor instance
        // collects these puts until apply().
        next.editorSyntaxColors.forEach { (kind, color) ->
            editor.putInt(KEY_EDITOR_SYNTAX_PREFIX + kind.name, color)
        }
        editor
            .putBoolean(KEY_SIMULATION_SHOW_AXES, next.simulationShowAxes)
            .putInt(KEY_SIMULATION_AXIS_SIZE, next.simulationAxisSize)
            .putInt(KEY_SIMULATION_TOOL_MARKER_SIZE, next.simulationToolMarkerSize)
            .putInt(KEY_SIMULATION_MEASUREMENT_MARKER_SIZE,
                next.simulationMeasurementMarkerSize)
            .putInt(KEY_SIMULATION_PROGRAM_FONT_SIZE, next.programFontSize)
            .putInt(KEY_SIMULATION_HUD_FONT_SIZE, next.simulationHudFontSize)
        next.simulationColors.forEach { (role, color) ->
            editor.putInt(KEY_SIMULATION_COLOR_PREFIX + role.name, color)
        }
        // apply() updates the in-memory preferences at once and writes the file in the background
        // without reporting errors, so the state is published regardless of the outcome on disk.
        editor.apply()
        // The new state is visible to collectors as soon as the setter returns, even while the
        // background write is still pending.
        _state.value = next
    }

    private companion object {
        private const val KEY_ACCEPTED_SAFETY = "accepted_safety_disclaimer_v2"
        private const val KEY_ACCEPTED_SIMULATION_SAFETY =
            "accepted_simulation_safety_notice_v2"
        private const val KEY_SIMULATION_GESTURE_HINT_DISMISSED =
            "simulation_gesture_hint_dismissed_v1"
        private const val KEY_SIMULATION_GESTURE_TOOL = "simulation_gesture_tool_v1"
        private const val KEY_COMPLETED_GUIDE = "completed_first_use_guide_v1"
        private const val KEY_LIBRARY_SORT = "library_sort"
        private const val KEY_LIBRARY_DISPLAY = "library_display"
        private const val KEY_DISPLAY_UNIT = "display_unit"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_SHOW_FANUC_SAMPLES = "show_fanuc_samples_v1"
        private const val KEY_SHOW_SIEMENS_SAMPLES = "show_siemens_samples_v1"
        private const val KEY_LAST_LIBRARY_FOLDER = "last_library_folder"
        private const val KEY_EDITOR_FONT_SIZE = "editor_font_size_v1"
        private const val KEY_EDITOR_SYSTEM_KEYBOARD = "editor_system_keyboard_v1"
        private const val KEY_EDITOR_KEYBOARD_HINT_DISMISSED =
            "editor_keyboard_hint_dismissed_v1"
        private const val KEY_EDITOR_SHORTCUTS = "editor_shortcuts_v1"
        private const val KEY_EDITOR_SYNTAX_PREFIX = "editor_syntax_v1_"
        private const val KEY_SIMULATION_SHOW_AXES = "simulation_show_axes_v1"
        private const val KEY_SIMULATION_AXIS_SIZE = "simulation_axis_size_v2"
        private const val KEY_SIMULATION_TOOL_MARKER_SIZE =
            "simulation_tool_marker_size_v3"
        private const val KEY_SIMULATION_MEASUREMENT_MARKER_SIZE =
            "simulation_measurement_marker_size_v3"
        private const val KEY_SIMULATION_PROGRAM_FONT_SIZE =
            "simulation_program_font_size_v1"
        private const val KEY_SIMULATION_HUD_FONT_SIZE =
            "simulation_hud_font_size_v1"
        private const val KEY_SIMULATION_COLOR_PREFIX = "simulation_color_v1_"
        /**
         * These defaults are used on reset and for roles with no stored colour. Hex literals
         * larger than Int.MAX_VALUE are Long in Kotlin, so toInt() keeps the same 32 bits as a
         * negative Int.
         */
        private val DEFAULT_SIMULATION_COLORS = mapOf(
            SimulationColorRole.BACKGROUND to 0xFF005970.toInt(),
            SimulationColorRole.RAPID to 0xD9FFFF00.toInt(),
            SimulationColorRole.LINEAR to 0xF200FFFF.toInt(),
            SimulationColorRole.HELIX to 0xF2AF52DE.toInt(),
            SimulationColorRole.DWELL to 0xB38E8E93.toInt(),
        )
    }

    /**
     * This writes a JSON object with "version" 2 and a "templates" array of title, text and
     * cursorOffset, which is the shape decodeShortcuts checks for first.
     */
    private fun encodeShortcuts(
        templates: List<com.torrotix.android.editor.CncShortcutTemplate>,
    ): String {
        val array = org.json.JSONArray()
        templates.forEach { template ->
            array.put(
                org.json.JSONObject()
                    .put("title", template.title)
                    .put("text", template.text)
                    .put("cursorOffset", template.cursorOffset),
            )
        }
        return org.json.JSONObject()
            .put("version", 2)
            .put("templates", array)
            .toString()
    }

    /**
     * When no value is stored, the default templates are returned. In the older format, a line
     * such as X that matches no default title becomes a template titled X with the text "X ", and
     * empty lines are skipped.
     */
    private fun decodeShortcuts(raw: String?): List<com.torrotix.android.editor.CncShortcutTemplate> {
        if (raw == null) return com.torrotix.android.editor.CncShortcutTemplates.defaults
        // A value that does not parse as a JSON object gives null here and falls through to the
        // line-based format.
        val object_ = runCatching { org.json.JSONObject(raw) }.getOrNull()
        // Only version 2 JSON is read field by field; any other content, including JSON with a
        // different version, is handled by the line format below.
        if (object_ != null && object_.optInt("version") == 2) {
            val array = object_.getJSONArray("templates")
            // Each array item becomes one template, and their stored order is kept.
            return (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                com.torrotix.android.editor.CncShortcutTemplate(
                    title = item.getString("title"),
                    text = item.getString("text"),
                    cursorOffset = item.getInt("cursorOffset"),
                )
            }
        }
        // Older format: one shortcut title per line.
        return raw.lineSequence().filter(String::isNotEmpty).map { title ->
            com.torrotix.android.editor.CncShortcutTemplates.defaults
                .firstOrNull { it.title == title }
                ?: com.torrotix.android.editor.CncShortcutTemplate(title, "$title ")
        }.toList()
    }
}

/** Snaps a HUD font size to the nearest supported size; ties keep the smaller size. */
fun canonicalSimulationHudFontSize(size: Int): Int =
    listOf(10, 12, 14, 16, 18).minBy { abs(it - size) }

/** Resolves the persisted language; the system setting uses English unless the locale is Chinese. */
fun AppLanguage.usesEnglish(locale: Locale = Locale.getDefault()): Boolean = when (this) {
    AppLanguage.ENGLISH -> true
    // Only the locale's language code is checked: a code starting with "zh" leads to Chinese, and
    // any other code, such as "en" or "fr", to English. The else branch gives Chinese text for
    // every other language value.
    AppLanguage.SYSTEM -> !locale.language.startsWith("zh")
    else -> false
}

/** Picks the English or Simplified Chinese text for the current language. */
fun AppLanguage.text(english: String, simplifiedChinese: String): String =
    if (usesEnglish()) english else simplifiedChinese

/**
 * Converts a marker size in points into an on-screen pixel diameter at a 2/3 scale.
 * Negative sizes and densities are treated as 0.
 */
fun simulationMarkerDiameterPx(sizePoints: Float, density: Float): Float =
    sizePoints.coerceAtLeast(0f) * 0.66666667f * density.coerceAtLeast(0f)

/** The same choice with the language passed first, as most screens call it. */
@JvmName("languageText")
fun text(language: AppLanguage, english: String, chinese: String): String =
    language.text(english, chinese)
