/*
 * Back-chevron header button that a header row calls inside a RowScope like a composable, by
 * invoking the instance. Its label is picked from two strings by the language preference, and
 * tapping it returns to the simulation settings root.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncHeaderIconButton
import com.torrotix.android.ui.cncBackChevronIcon

internal class SimulationBackButton(
    private val preferences: AppPreferenceState,
    private val returnToSimulationSettingsRoot: () -> Unit
) {
    @Composable
    operator fun RowScope.invoke() {
        CncHeaderIconButton(
            icon = cncBackChevronIcon,
            contentDescription = preferences.language.text("Back", "返回"),
            iconSize = 22.dp,
            onClick = { returnToSimulationSettingsRoot() }
        )
    }
}
