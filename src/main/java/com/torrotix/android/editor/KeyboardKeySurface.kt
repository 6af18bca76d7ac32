/*
 * Wraps a single text label in a Material 3 surface with 8dp rounded corners and padding. The
 * fill, the text colour and the font size all come from the current theme and type scale.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncTypeScale

/**
 * The accent-coloured chip that shows a key's alternate character, drawn with a primary fill and
 * a contrasting glyph.
 */
@Composable
internal fun KeyboardKeySurface(alternate: String) {
    // Zero tonal elevation keeps the fill exactly primary with no elevation tint, while the 8dp
    // shadow still lifts the chip.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primary,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
    ) {
        Text(
            text = alternate,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = CncTypeScale.XL,
        )
    }
}
