/*
 * Draws the back button at the leading edge of the editor settings header, and only while a
 * sub-page is open. It keeps no state of its own: the page, the shortcut text and the two feedback
 * states belong to the caller, and the trailing header takes the same set. Pressing back either
 * hands everything to saveEditorShortcuts or writes ROOT into the shared page state.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncHeaderIconButton
import com.torrotix.android.ui.cncBackChevronIcon

internal class EditorSettingsHeaderLeading(
    private val language: AppLanguage,
    private val page: MutableState<EditorSettingsPage>,
    private val shortcutValue: MutableState<TextFieldValue>,
    private val focus: FocusManager,
    private val onShortcutsChanged: (String) -> Boolean,
    private val shortcutSaveFailed: MutableState<Boolean>,
    private val shortcutFeedback: MutableState<String?>,
) {
    /**
     * Operator extension on RowScope, so an instance is called like a function inside a Row's
     * content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        // On the keyboard page, going back saves the shortcuts; other pages
        // return to the root page.
        if (page.value != EditorSettingsPage.ROOT) {
            CncHeaderIconButton(
                icon = cncBackChevronIcon,
                contentDescription = text(language, "Back", "返回"),
                iconSize = 22.dp,
                onClick = {
                    when (page.value) {
                        // The page state is passed along here instead of being set to ROOT, so
                        // whether the keyboard page is left is up to saveEditorShortcuts and
                        // depends on how the save goes.
                        EditorSettingsPage.CNC_KEYBOARD -> saveEditorShortcuts(
                            focus,
                            onShortcutsChanged,
                            language,
                            shortcutValue,
                            shortcutSaveFailed,
                            shortcutFeedback,
                            page,
                        )
                        else -> page.value = EditorSettingsPage.ROOT
                    }
                },
            )
        }
    }
}
