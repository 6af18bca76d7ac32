/*
 * Draws the filled cancel icon in the secondary text color, with its content description taken
 * from the language preference given an English and a Chinese label.
 */
package com.torrotix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torrotix.android.ui.CncColors

@Composable
fun CloseIcon(preferences: AppPreferenceState) {
    Icon(
        imageVector = Icons.Default.Cancel,
        contentDescription = preferences.language.text("Close", "关闭"),
        tint = CncColors.secondaryText,
    )
}
