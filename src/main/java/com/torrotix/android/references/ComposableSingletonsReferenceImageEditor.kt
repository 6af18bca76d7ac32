/*
 * Holds a reusable composable that draws the tune icon in the accent color; the null content
 * description marks it as decorative for accessibility services.
 */
package com.torrotix.android.references

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torrotix.android.ui.CncColors

internal val referenceImageEditorIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = null,
        tint = CncColors.accent,
    )
}
