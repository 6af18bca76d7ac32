/*
 * Lists the entries of the editor settings root page. Three rows open a sub-page by writing the
 * shared page state. Custom instructions runs a callback. Floating ball settings and reset only
 * set the flags showingReferenceSettings and confirmingReset, which the caller reads to show
 * further UI. While didReset is true, a confirmation line appears below the list.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncSettingsRow

internal class EditorSettingsRootSettings(
    private val language: AppLanguage,
    private val state: AppPreferenceState,
    private val page: MutableState<EditorSettingsPage>,
    private val onCustomInstructions: () -> Unit,
    private val confirmingReset: MutableState<Boolean>,
    private val showingReferenceSettings: MutableState<Boolean>,
    private val didReset: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The trailing text shows the current font size with a pt suffix, so a programFontSize of
        // 14 appears as "14 pt".
        CncSettingsRow(
            label = text(language, "Text Display", "文本显示"),
            trailing = "${state.programFontSize} pt",
            onClick = { page.value = EditorSettingsPage.TEXT_DISPLAY },
        )
        CncSettingsRow(
            label = text(language, "Syntax Highlight Colors", "语法高亮颜色"),
            onClick = { page.value = EditorSettingsPage.SYNTAX_COLORS },
        )
        // The trailing label names the keyboard in use: System Keyboard when
        // editorUsesSystemKeyboard is true, otherwise CNC Keyboard.
        CncSettingsRow(
            label = text(language, "CNC Keyboard", "CNC 键盘"),
            trailing = if (state.editorUsesSystemKeyboard) {
                text(language, "System Keyboard", "系统键盘")
            } else {
                text(language, "CNC Keyboard", "CNC 键盘")
            },
            onClick = { page.value = EditorSettingsPage.CNC_KEYBOARD },
        )
        CncSettingsRow(
            label = text(language, "Custom Instructions", "自定义指令"),
            onClick = onCustomInstructions,
        )
        CncSettingsRow(
            label = text(language, "Floating Ball Settings", "悬浮球设置"),
            onClick = { showingReferenceSettings.value = true },
        )
        // Clicking only sets confirmingReset, so no setting changes from this row itself. The
        // unnamed false fills the third parameter of CncSettingsRow.
        CncSettingsRow(
            label = text(language, "Reset Editor Settings", "重置编辑器设置"),
            trailing = null,
            false,
            onClick = { confirmingReset.value = true },
        )
        // Nothing in this class clears didReset, so the message stays for as long as that state
        // remains true.
        if (didReset.value) {
            Text(
                text(language, "Editor settings restored to defaults.", "编辑器设置已恢复默认值。"),
                color = CncColors.accent,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}
