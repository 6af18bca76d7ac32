/*
 * Shows a colour as a monospaced six-digit hex label inside a row.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

@Composable
fun RowScope.CncArgbHexLabel(argb: Int) {
    // Masking drops the alpha byte, so 0xFF007AFF prints as #007AFF.
    Text(String.format("#%06X", argb and 0x00FFFFFF), fontSize = CncTypeScale.L, fontFamily = FontFamily.Monospace)
}
