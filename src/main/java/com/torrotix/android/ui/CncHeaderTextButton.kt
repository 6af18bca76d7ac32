package com.torrotix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Text action of a header. accent = false keeps it tappable and only drops the accent colour;
 * disabled, it greys out and ignores taps.
 */
@Composable
fun CncHeaderTextButton(
    text: String,
    enabled: Boolean = true,
    accent: Boolean = true,
    onClick: () -> Unit,
) {
    Text(
        text,
        Modifier
            .heightIn(min = CncMetrics.HeaderAction)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        color = if (enabled && accent) CncColors.accent else CncColors.secondaryText,
        fontSize = CncTypeScale.XL,
        fontWeight = FontWeight.Medium,
    )
}
