/*
 * Draws the accent-tinted 30 dp next-single-block playback glyph, with its accessibility
 * description picked through text from an English and a Chinese label using the language
 * preference.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.cncPlaybackNextIcon

@Composable
internal fun NextBlockIcon(preferences: AppPreferenceState) {
    Icon(imageVector = cncPlaybackNextIcon, contentDescription = text(preferences.language, "Next Single Block", "程序单段"), modifier = Modifier.size(30.dp), tint = CncColors.accent)
}
