/*
 * Lays out one speed control row: a label icon, a slider bound to the shared playbackSpeed state,
 * and a text readout of the current multiplier.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CrueltyFree
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

import java.util.Locale

@Composable
internal fun PlaybackSpeedRow(preferences: AppPreferenceState, playbackSpeed: MutableFloatState) {
    Row(modifier = Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.CrueltyFree, text(preferences.language, "Increase Speed", "增加速度"), modifier = Modifier.size(24.dp), tint = CncColors.secondaryText)
        // Each slider change writes straight into playbackSpeed, which also drives the readout;
        // weight(1f) gives the slider the width left after the 24 dp icon and 40 dp text, and the
        // range bounds speed to 0.1x through 15x.
        IOSSimulationSlider(playbackSpeed.floatValue, { value -> playbackSpeed.floatValue = value }, modifier = Modifier.weight(1f), valueRange = 0.1f..15.0f)
        // Locale.US forces a dot decimal separator, so 15f reads "15.0x" and 0.1f reads "0.1x" in
        // every device locale.
        Text(text = String.format(Locale.US, "%.1f", playbackSpeed.floatValue) + "x", modifier = Modifier.width(40.dp), color = CncColors.secondaryText, fontSize = CncTypeScale.m, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
