package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.torrotix.android.ui.CncTypeScale

@Composable
private fun RowScope.EditorUnsavedChangesLabel(label: String, buttonIndex: Int) {
    // Only buttonIndex 2 gets semibold weight. maxLines = 1 keeps the label to a single line.
    Text(
        label,
        fontSize = CncTypeScale.L,
        fontWeight = if (buttonIndex == 2) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
}
