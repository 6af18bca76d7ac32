/*
 * Draws the trailing action of the editor settings header, chosen from the current page. On the
 * root page, Close dismisses the whole dialog through onDismiss. On the keyboard page, Save makes
 * the same saveEditorShortcuts call as the leading back button. Every other page gets no trailing
 * button.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.torrotix.android.ui.CncHeaderTextButton

internal class EditorSettingsHeaderTrailing(
    private val language: AppLanguage,
    private val onDismiss: () -> Unit,
    private val shortcutValue: MutableState<TextFieldValue>,
    private val focus: FocusManager,
    private val onShortcutsChanged: (String) -> Boolean,
    private val page: MutableState<EditorSettingsPage>,
    private val shortcutSaveFailed: MutableState<Boolean>,
    private val shortcutFeedback: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading page.value here means the button is redrawn whenever any header writes a new
        // page.
        when (page.value) {
            EditorSettingsPage.ROOT -> CncHeaderTextButton(
                text = text(language, "Close", "关闭"),
                onClick = { onDismiss() },
            )
            // Save here and back in the leading header pass identical arguments, so both ways out
            // of the keyboard page behave alike.
            EditorSettingsPage.CNC_KEYBOARD -> {
                CncHeaderTextButton(
                    text = text(language, "Save", "保存"),
                    onClick = {
                        saveEditorShortcuts(
                            focus,
                            onShortcutsChanged,
                            language,
                            shortcutValue,
                            shortcutSaveFailed,
                            shortcutFeedback,
                            page,
                        )
                    },
                )
            }
            else -> Unit
        }
    }
}
