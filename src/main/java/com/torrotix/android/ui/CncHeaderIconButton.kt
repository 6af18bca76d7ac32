/*
 * Header icon action that gives every icon the same tap target size, while iconSize scales only
 * the drawn icon inside it.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Accent-tinted icon in a CncMetrics.HeaderAction square tap target. */
@Composable
fun CncHeaderIconButton(
    icon: ImageVector,
    contentDescription: String?,
    iconSize: Dp = 24.dp,
    onClick: () -> Unit,
) {
    // The square comes from CncMetrics.HeaderAction, so all header icon buttons line up.
    IconButton(onClick = onClick, modifier = Modifier.size(CncMetrics.HeaderAction)) {
        // The icon's own colours are replaced by the accent tint.
        Icon(icon, contentDescription, Modifier.size(iconSize), tint = CncColors.accent)
    }
}
