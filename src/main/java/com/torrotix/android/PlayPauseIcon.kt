/*
 * Renders a 30 dp accent-tinted icon that shows the pause glyph while the shared playing flag is
 * true and the play glyph otherwise; it reads the flag but never writes it.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.cncPlaybackPauseIcon
import com.torrotix.android.ui.cncPlaybackPlayIcon

@Composable
internal fun PlayPauseIcon(preferences: AppPreferenceState, playing: MutableState<Boolean>) {
    val icon = if (playing.value) cncPlaybackPauseIcon else cncPlaybackPlayIcon
    // The description follows the same flag, so the spoken label always matches the drawn glyph.
    val description = if (playing.value) text(preferences.language, "Pause", "暂停") else text(preferences.language, "Play", "播放")
    Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(30.dp), tint = CncColors.accent)
}
