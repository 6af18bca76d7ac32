/*
 * Draws one checkbox row per controller, FANUC and SIEMENS, with a divider between them. Every
 * click reports both visibility flags together to `onVisibilityChanged`, so the caller always gets
 * the full pair.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

@Composable
internal fun ColumnScope.SampleProgramSettingsDialogSection(
    showFanuc: Boolean,
    showSiemens: Boolean,
    onVisibilityChanged: (Boolean, Boolean) -> Unit,
) {
    // Flipping FANUC sends `(!showFanuc, showSiemens)`, which leaves the other flag as it was. The
    // lambda is keyed on both flags and the callback, so it is rebuilt whenever either flag
    // changes and never works from old values.
    SettingsCheckRow(
        title = "FANUC",
        checked = showFanuc,
        onClick = remember(onVisibilityChanged, showFanuc, showSiemens) {
            { onVisibilityChanged(!showFanuc, showSiemens) }
        },
    )
    HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
    SettingsCheckRow(
        title = "SIEMENS",
        checked = showSiemens,
        onClick = remember(onVisibilityChanged, showFanuc, showSiemens) {
            { onVisibilityChanged(showFanuc, !showSiemens) }
        },
    )
}
