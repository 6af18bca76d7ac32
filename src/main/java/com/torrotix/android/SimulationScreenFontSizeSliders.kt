/*
 * Draws two labelled sliders, for the program font size and the HUD font size, that edit
 * caller-owned MutableFloatState drafts. Each row shows the label built by text() for the current
 * language beside the draft rounded to whole points, and the slider below reads and writes that
 * same state. The preferences are read only for their language, and nothing here saves the drafts,
 * so applying or discarding them is up to the caller.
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
 * Draw draft sliders for program and HUD font sizes.
 */
fun ColumnScope.SimulationScreenFontSizeSliders(
    preferences: AppPreferenceState,
    programFontSizeDraft: MutableFloatState,
    hudFontSizeDraft: MutableFloatState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text(
                preferences.language,
                english = "Program Font Size",
                chinese = "程序字体大小"
            )
        )
        Text(
            text = "${programFontSizeDraft.floatValue.roundToInt()} pt",
            color = CncColors.secondaryText,
            fontFamily = FontFamily.Monospace
        )
    }
    // Seventeen interior steps over 12..30 give 19 stops, one per whole point, so the rounded
    // label shows the snapped size.
    Slider(
        value = programFontSizeDraft.floatValue,
        onValueChange = {
            programFontSizeDraft.floatValue = it
        },

        valueRange = 12f..30f,
        steps = 17
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text(
                preferences.language,
                english = "HUD Font Size",
                chinese = "状态栏字体大小"
            )
        )
        Text(
            text = "${hudFontSizeDraft.floatValue.roundToInt()} pt",
            color = CncColors.secondaryText,
            fontFamily = FontFamily.Monospace
        )
    }
    // Three interior steps over 10..18 give five stops at 10, 12, 14, 16 and 18, so this size
    // moves in two-point jumps.
    Slider(
        value = hudFontSizeDraft.floatValue,
        onValueChange = {
            hudFontSizeDraft.floatValue = it
        },

        valueRange = 10f..18f,
        steps = 3
    )
}
