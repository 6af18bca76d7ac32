/*
 * Shows the user guide screen. Dismissing it clears the shared `showingGuide` flag, and replay
 * requests go straight through to `onReplayGuide`.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsScreenUserGuide(
    language: AppLanguage,
    showingGuide: MutableState<Boolean>,
    onReplayGuide: () -> Unit,
) {
    // Only `onDismiss` is remembered, keyed on the state object. `onReplayGuide` is passed through
    // unchanged.
    UserGuideScreen(
        language = language,
        onReplayGuide = onReplayGuide,
        onDismiss = remember(showingGuide) { { showingGuide.value = false } },
    )
}
