/*
 * Draws a 17 dp back-arrow icon for stepping to the previous match.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EditorWorkspacePreviousIcon(preferences: AppPreferenceState) {
    // The localized string is the icon's content description, read by accessibility services
    // rather than shown on screen.
    Icon(
        Icons.Default.ArrowBack,
        text(preferences.language, "Previous Match", "上一个"),
        Modifier.size(17.dp),
    )
}
