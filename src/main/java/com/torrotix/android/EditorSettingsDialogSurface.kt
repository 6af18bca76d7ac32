/*
 * Places the editor settings content on a full-screen surface and passes every argument through
 * unchanged. The preference state goes in under the name appPreferences.
 * EditorSettingsDialogContent returns a composable lambda, and the trailing () invokes that lambda
 * inside the Surface to render it. All page, text, flag and expansion state comes from the caller
 * as MutableState, so this layer holds no state of its own. Only the callbacks change preferences.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue

import com.torrotix.android.editor.EditorSyntaxKind
import com.torrotix.android.ui.CncColors

/**
 * Each MutableState here belongs to the caller. The current page, shortcut text and reset or
 * feedback flags therefore last only as long as the caller keeps those states.
 */
@Composable
internal fun EditorSettingsDialogSurface(
    language: AppLanguage,
    state: AppPreferenceState,
    page: MutableState<EditorSettingsPage>,
    shortcutValue: MutableState<TextFieldValue>,
    focus: FocusManager,
    shortcutSaveFailed: MutableState<Boolean>,
    shortcutFeedback: MutableState<String?>,
    didReset: MutableState<Boolean>,
    confirmingReset: MutableState<Boolean>,
    showingReferenceSettings: MutableState<Boolean>,
    syntaxLabels: Map<EditorSyntaxKind, String>,
    expandedColor: MutableState<EditorSyntaxKind?>,
    onShortcutsChanged: (String) -> Boolean,
    onRestoreShortcuts: () -> Boolean,
    onFontSizeChanged: (Int) -> Unit,
    onKeyboardModeChanged: (Boolean) -> Unit,
    onSyntaxColorChanged: (EditorSyntaxKind, Int) -> Unit,
    onCustomInstructions: () -> Unit,
    onDismiss: () -> Unit,
) {
    // imePadding insets the content by the on-screen keyboard's height while it is shown. Without
    // it, fields near the bottom would sit under the keyboard.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        color = CncColors.surface,
    ) {
        // The trailing () is required. Without it, the returned composable lambda is created but
        // never drawn.
        EditorSettingsDialogContent(
            language = language,
            appPreferences = state,
            page = page,
            shortcutValue = shortcutValue,
            focus = focus,
            shortcutSaveFailed = shortcutSaveFailed,
            shortcutFeedback = shortcutFeedback,
            didReset = didReset,
            confirmingReset = confirmingReset,
            showingReferenceSettings = showingReferenceSettings,
            syntaxLabels = syntaxLabels,
            expandedColor = expandedColor,
            onShortcutsChanged = onShortcutsChanged,
            onRestoreShortcuts = onRestoreShortcuts,
            onFontSizeChanged = onFontSizeChanged,
            onKeyboardModeChanged = onKeyboardModeChanged,
            onSyntaxColorChanged = onSyntaxColorChanged,
            onCustomInstructions = onCustomInstructions,
            onDismiss = onDismiss,
        )()
    }
}
