/*
 * Draws a 17 dp forward-arrow icon for stepping to the next match.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EditorWorkspaceNextIcon(preferences: AppPreferenceState) {
    // The localized string is the icon's content description, read by accessibility services
    // rather than shown on screen.
    Icon(
        Icons.Default.ArrowForward,
        text(preferences.language, "Next Match", "下一个"),
        Modifier.size(17.dp),
    )
}
