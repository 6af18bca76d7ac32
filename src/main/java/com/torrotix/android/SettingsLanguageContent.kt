/*
 * Shows a choice dialog for the app language with System, Simplified Chinese and English options,
 * each calling onLanguageChanged with a fixed AppLanguage. The highlighted row is state.language's
 * ordinal, and dismissing only sets showingLanguage to false.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsLanguageContent(
    private val language: AppLanguage,
    private val onLanguageChanged: (AppLanguage) -> Unit,
    private val state: AppPreferenceState,
    private val showingLanguage: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        SettingsChoiceDialog(
            language = language,
            title = language.text("Language", "语言"),
            options = listOf(
                language.text("System", "跟随系统") to { onLanguageChanged(AppLanguage.SYSTEM) },
                "简体中文" to { onLanguageChanged(AppLanguage.SIMPLIFIED_CHINESE) },
                "English" to { onLanguageChanged(AppLanguage.ENGLISH) }
            ),
            selectedIndex = state.language.ordinal,
            onDismiss = { setShowingLanguage(showingLanguage, false) }
        )
    }
}

private fun setShowingLanguage(showingLanguage: MutableState<Boolean>, value: Boolean) {
    showingLanguage.value = value
}
