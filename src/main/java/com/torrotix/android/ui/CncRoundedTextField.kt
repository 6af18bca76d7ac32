/*
 * Renders a one-line text input whose decoration paints a rounded, surface-coloured background
 * with a 16 dp horizontal inset and shows the placeholder while the value is empty. The field
 * keeps no text of its own: the caller passes value in and must apply each edit it receives
 * through onValueChange, or typing has no effect.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Single-line field on the surface colour with control-radius corners; placeholder while empty. */
@Composable
fun CncRoundedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(CncMetrics.PrimaryActionHeight),
        singleLine = true,
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = CncTypeScale.XL),
        cursorBrush = SolidColor(CncColors.accent),
        decorationBox = { field ->
            Box(
                Modifier
                    .background(CncColors.surface, RoundedCornerShape(CncRadius.control))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The check reads the caller's value, not internal state, so the placeholder goes
                // away only after the caller applies an edit and recomposes.
                if (value.isEmpty()) Text(placeholder, color = CncColors.tertiaryLabel, fontSize = CncTypeScale.XL)
                // Drawn after the placeholder in the same Box, so the text and cursor sit on top
                // of it.
                field()
            }
        },
    )
}
