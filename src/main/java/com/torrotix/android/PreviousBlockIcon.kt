/*
 * Draws the accent-tinted 30 dp previous-single-block playback glyph, with its accessibility
 * description chosen through text from an English and a Chinese label per the language preference.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.cncPlaybackPreviousIcon

@Composable
internal fun PreviousBlockIcon(preferences: AppPreferenceState) {
    Icon(imageVector = cncPlaybackPreviousIcon, contentDescription = text(preferences.language, "Previous Single Block", "后退单段"), modifier = Modifier.size(30.dp), tint = CncColors.accent)
}
