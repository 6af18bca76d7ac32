/*
 * Draws an 18 dp icon that shows a collapse glyph while the full-screen flag is set and an expand
 * glyph otherwise, with a content description passed through text with the preference language and
 * an English and a Chinese label.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun FullScreenToggleIcon(
    preferences: AppPreferenceState,
    fullScreenPath: MutableState<Boolean>
) {
    // Reading fullScreenPath.value here makes the icon recompose whenever the flag changes.
    Icon(
        if (fullScreenPath.value) Icons.Default.CloseFullscreen else Icons.Default.OpenInFull,
        contentDescription = text(
            preferences.language,
            if (fullScreenPath.value) "Collapse Full Screen" else "Enter Full Screen",
            if (fullScreenPath.value) "收起全屏" else "全屏显示图形"
        ),
        modifier = Modifier.size(18.dp)
    )
}
