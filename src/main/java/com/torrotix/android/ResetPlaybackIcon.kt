/*
 * Draws the reset-playback glyph at 28 dp, slightly smaller than the 30 dp playback icons, tinted
 * with a fixed ARGB color literal instead of a CncColors entry.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.cncPlaybackResetIcon

@Composable
internal fun ResetPlaybackIcon(preferences: AppPreferenceState) {
    Icon(imageVector = cncPlaybackResetIcon, contentDescription = text(preferences.language, "Reset playback", "重置播放"), modifier = Modifier.size(28.dp), tint = Color(0xFFFF9500))
}
