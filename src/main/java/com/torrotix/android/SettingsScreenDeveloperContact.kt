/*
 * Shows the developer contact screen. It closes by setting the shared `showingContact` flag to
 * false.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsScreenDeveloperContact(
    language: AppLanguage,
    showingContact: MutableState<Boolean>,
) {
    // The dismiss lambda is remembered per state object, so it keeps the same identity across
    // recompositions.
    DeveloperContactScreen(
        language = language,
        onDismiss = remember(showingContact) { { showingContact.value = false } },
    )
}
