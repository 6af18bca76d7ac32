/*
 * Wraps the Material 3 slider with the kit's accent thumb and active track and a border-coloured
 * inactive track. Value, range, enabled state and changes pass through unchanged, so the caller
 * holds the value and must feed each change back for the thumb to move.
 */
package com.torrotix.android.ui

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Continuous slider in the kit's colours: accent fill on a border-coloured track. */
@Composable
fun CncValueSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        valueRange = valueRange,
        colors = SliderDefaults.colors(
            thumbColor = CncColors.accent,
            activeTrackColor = CncColors.accent,
            inactiveTrackColor = CncColors.border,
        ),
    )
}
