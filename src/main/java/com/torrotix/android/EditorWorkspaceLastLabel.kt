/*
 * Renders a medium-size "Last" label, with its wording taken from text for the preferred language
 * and the English or Chinese string.
 */
package com.torrotix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun EditorWorkspaceLastLabel(preferences: AppPreferenceState) {
    Text(
        text(preferences.language, "Last", "结尾"),
        fontSize = CncTypeScale.M,
    )
}
