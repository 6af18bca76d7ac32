/*
 * Lays out one full-width tappable settings line: a label that fills the free width, an optional
 * one-line value and an optional chevron. Everything is centred vertically, and the row is at
 * least the settings row height tall.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Tappable settings row: label, optional trailing value, and a chevron unless chevron is false. */
@Composable
fun CncSettingsRow(
    label: String,
    trailing: String? = null,
    chevron: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = CncMetrics.SettingsRowHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all the width left after the trailing value and chevron are
        // measured. With no line limit, a long label wraps and the row grows past its minimum
        // height.
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = CncTypeScale.XL)
        trailing?.let {
            Text(it, Modifier.padding(start = 8.dp), color = CncColors.secondaryText, fontSize = CncTypeScale.XL, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (chevron) {
            // A null content description marks the chevron as decorative for accessibility
            // services.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = CncColors.tertiaryLabel)
        }
    }
}
