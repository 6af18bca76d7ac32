/*
 * Wraps caller-supplied rows in a full-width column drawn as a rounded card on the elevated
 * surface colour.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Grouped settings card: rows on the elevated surface, rounded by CncRadius.Panel. */
@Composable
fun CncSettingsSection(content: @Composable ColumnScope.() -> Unit) {
    // Order matters here. Padding first insets the card from its surroundings, and clip before
    // background rounds the background's corners; with the two swapped the corners would paint
    // square.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(CncRadius.Panel))
            .background(CncColors.elevatedSurface),
        content = content,
    )
}
