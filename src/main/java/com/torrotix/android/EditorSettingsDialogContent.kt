/*
 * Renders the editor settings dialog as an object that callers can pass wherever a composable
 * lambda is expected, switching its title and body on the shared page state. Every piece of state
 * is passed in as a MutableState, and the header pieces and page bodies receive those same
 * references, so when a child writes to one, this body recomposes. The header pieces receive the
 * same shortcut text, focus manager and save callback as the keyboard page. A shortcut result
 * written to shortcutFeedback and shortcutSaveFailed by any of them is shown here in a single line
 * under the header.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.torrotix.android.editor.EditorSyntaxKind
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncSettingsSection

// Editor settings dialog body: header bar, optional shortcut feedback line and the currently selected page.
internal class EditorSettingsDialogContent(
    private val language: AppLanguage,
    private val page: MutableState<EditorSettingsPage>,
    private val shortcutValue: MutableState<TextFieldValue>,
    private val focus: FocusManager,
    private val onShortcutsChanged: (String) -> Boolean,
    private val shortcutSaveFailed: MutableState<Boolean>,
    private val shortcutFeedback: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val appPreferences: AppPreferenceState,
    private val onCustomInstructions: () -> Unit,
    private val confirmingReset: MutableState<Boolean>,
    private val showingReferenceSettings: MutableState<Boolean>,
    private val didReset: MutableState<Boolean>,
    private val onFontSizeChanged: (Int) -> Unit,
    private val onKeyboardModeChanged: (Boolean) -> Unit,
    private val onRestoreShortcuts: () -> Boolean,
    private val onSyntaxColorChanged: (EditorSyntaxKind, Int) -> Unit,
    private val expandedColor: MutableState<EditorSyntaxKind?>,
    private val syntaxLabels: Map<EditorSyntaxKind, String>,
) : @Composable () -> Unit {
    /**
     * Reading page.value and shortcutFeedback.value inside this function subscribes it to those
     * states, so changing the page or the feedback message redraws the title, the feedback line
     * and the body together.
     */
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The title's when is an expression over EditorSettingsPage, so it must cover every
            // constant; adding a page means adding a title here as well as a body branch below.
            CncAppHeaderBar(
                title = when (page.value) {
                    // Each title passes an English and a Chinese string to text together with the
                    // current language.
                    EditorSettingsPage.ROOT -> text(language, "Editor Settings", "编辑器设置")
                    EditorSettingsPage.TEXT_DISPLAY -> text(language, "Text Display", "文本显示")
                    EditorSettingsPage.SYNTAX_COLORS -> text(language, "Syntax Highlight Colors", "语法高亮颜色")
                    EditorSettingsPage.CNC_KEYBOARD -> text(language, "CNC Keyboard", "CNC 键盘")
                },
                navigationIcon = {
                    with(EditorSettingsHeaderLeading(
                        language = language,
                        page = page,
                        shortcutValue = shortcutValue,
                        focus = focus,
                        onShortcutsChanged = onShortcutsChanged,
                        shortcutSaveFailed = shortcutSaveFailed,
                        shortcutFeedback = shortcutFeedback,
                    )) { invoke() }
                },
                actions = {
                    with(EditorSettingsHeaderTrailing(
                        language = language,
                        onDismiss = onDismiss,
                        shortcutValue = shortcutValue,
                        focus = focus,
                        onShortcutsChanged = onShortcutsChanged,
                        page = page,
                        shortcutSaveFailed = shortcutSaveFailed,
                        shortcutFeedback = shortcutFeedback,
                    )) { invoke() }
                },
            )
            // The line is shown whenever shortcutFeedback is non-null, and its colour depends on
            // the failure flag. For example, a feedback message with shortcutSaveFailed true shows
            // red text, and the same message with the flag false shows the accent colour. Setting
            // feedback back to null hides the line whatever the flag holds.
            shortcutFeedback.value?.let { feedback ->
                Text(
                    text = feedback,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (shortcutSaveFailed.value) Color.Red else CncColors.accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each branch wraps its body in a full-size scrolling column with its own
            // rememberScrollState. When the page changes, the old branch leaves composition and
            // its scroll position is forgotten, so returning to a page starts at the top.
            when (page.value) {
                EditorSettingsPage.ROOT -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CncSettingsSection {
                        // The root settings receive page, the same state this body switches on, so
                        // a write to it from there changes both the title and the body shown.
                        with(EditorSettingsRootSettings(
                            language = language,
                            state = appPreferences,
                            page = page,
                            onCustomInstructions = onCustomInstructions,
                            confirmingReset = confirmingReset,
                            showingReferenceSettings = showingReferenceSettings,
                            didReset = didReset,
                        )) { invoke() }
                    }
                }
                EditorSettingsPage.TEXT_DISPLAY -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The three detail pages use EditorSettingsDetailSection as their container,
                    // while the root page uses CncSettingsSection.
                    EditorSettingsDetailSection {
                        EditorSettingsTextDisplayContent(
                            appPreferences = appPreferences,
                            onFontSizeChanged = onFontSizeChanged,
                            language = language,
                        )
                    }
                }
                EditorSettingsPage.SYNTAX_COLORS -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    EditorSettingsDetailSection {
                        // expandedColor is held by the caller, so which syntax kind is expanded
                        // persists across page switches, unlike the scroll position.
                        EditorSettingsColorSection(
                            onSyntaxColorChanged = onSyntaxColorChanged,
                            state = appPreferences,
                            expandedColor = expandedColor,
                            syntaxLabels = syntaxLabels,
                            language = language,
                        )
                    }
                }
                EditorSettingsPage.CNC_KEYBOARD -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    EditorSettingsDetailSection {
                        // The keyboard page shares shortcutValue, shortcutFeedback and
                        // shortcutSaveFailed with the header pieces, so a result it records
                        // appears in the feedback line above.
                        EditorSettingsKeyboardContent(
                            onKeyboardModeChanged = onKeyboardModeChanged,
                            appPreferences = appPreferences,
                            language = language,
                            focus = focus,
                            onRestoreShortcuts = onRestoreShortcuts,
                            shortcutValue = shortcutValue,
                            shortcutFeedback = shortcutFeedback,
                            shortcutSaveFailed = shortcutSaveFailed,
                        )
                    }
                }
            }
        }
    }
}
