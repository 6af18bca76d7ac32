/*
 * Draws sliders for coordinate axis, tool marker and measurement point sizes, each editing a
 * caller-owned MutableFloatState draft. The label, current draft value and float range for each
 * are gathered into a list, and one row plus slider is emitted per entry. Each slider's callback
 * uses the entry's position to pick which draft to write. The ranges are built from the IntRange
 * ends in SimulationMarkerDefaults, and nothing here saves the drafts.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncColors
import kotlin.math.roundToInt

@Composable
/**
 * Draw draft sliders for axis, tool marker, and measurement marker sizes.
 */
fun ColumnScope.SimulationScreenMarkerSizeSliders(
    preferences: AppPreferenceState,
    axisSizeDraft: MutableFloatState,
    toolMarkerSizeDraft: MutableFloatState,
    measurementMarkerSizeDraft: MutableFloatState,
) {
    // Reading floatValue here ties this composable to each draft, so a drag recomposes it with the
    // new value.
    val markerSliders = listOf(
        Triple(
            text(
                preferences.language,
                english = "Coordinate Axes Size",
                chinese = "坐标轴大小"
            ),
            axisSizeDraft.floatValue,
            SimulationMarkerDefaults.axisRange.first.toFloat()..SimulationMarkerDefaults.axisRange.last.toFloat()
        ),
        Triple(
            text(preferences.language, english = "Tool Marker", chinese = "刀位标记"),
            toolMarkerSizeDraft.floatValue,
            SimulationMarkerDefaults.toolPointRange.first.toFloat()..SimulationMarkerDefaults.toolPointRange.last.toFloat()
        ),
        Triple(
            text(preferences.language, english = "Measurement Point", chinese = "测量点"),
            measurementMarkerSizeDraft.floatValue,
            SimulationMarkerDefaults.measurementPointRange.first.toFloat()..SimulationMarkerDefaults.measurementPointRange.last.toFloat()
        ),
    )
    markerSliders.forEachIndexed { index, (label, draftValue, range) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(label)
            Text(
                text = "${draftValue.roundToInt()} pt",
                color = CncColors.secondaryText,
                fontFamily = FontFamily.Monospace
            )
        }
        // Steps is the span minus one, which gives one stop per whole unit: a range of 2..10 has
        // span 8, so 7 interior steps and 9 stops.
        Slider(
            value = draftValue,
            onValueChange = {
                when (index) {
                    // The index follows the order of markerSliders, so reordering that list
                    // without these branches would send drags to the wrong draft.
                    0 -> axisSizeDraft.floatValue = it
                    1 -> toolMarkerSizeDraft.floatValue = it
                    else -> measurementMarkerSizeDraft.floatValue = it
                }
            },
            valueRange = range,
            steps = (range.endInclusive - range.start).roundToInt() - 1
        )
    }
}
