/*
 * Header text button that a RowScope invokes like a composable. Its label follows the language
 * preference, and a tap runs the callback that closes simulation settings.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.torrotix.android.ui.CncHeaderTextButton

internal class SimulationCloseButton(
    private val preferences: AppPreferenceState,
    private val closeSimulationSettings: () -> Unit
) {
    @Composable
    operator fun RowScope.invoke() {
        CncHeaderTextButton(preferences.language.text("Close", "关闭"), onClick = { closeSimulationSettings() })
    }
}
