/*
 * Renders the simulation settings title in the preference language as one medium-weight line that
 * never wraps and ends in an ellipsis when too long.
 */
package com.torrotix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun SimulationSettingsTitle(preferences: AppPreferenceState) {
    Text(
        text(preferences.language, "Simulation Settings", "仿真设置"),
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}
