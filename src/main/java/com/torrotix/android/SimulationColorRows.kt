/*
 * Draws one tappable row per simulation color role, pairing a label with a round swatch of that
 * role's stored color. Tapping a row writes its role into the shared expanded-role state held by
 * the caller. Content extends ColumnScope, so it must be called inside a Column.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncColors

internal class SimulationColorRows(
    private val preferences: AppPreferenceState,
    private val expandedSimulationColor: MutableState<SimulationColorRole?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Labels follow the language setting, except the motion roles, which use G-code names. Any
        // new SimulationColorRole needs a key here, or labels.getValue throws
        // NoSuchElementException.
        val labels = mapOf(
            SimulationColorRole.BACKGROUND to text(preferences.language, "Background", "背景"),
            SimulationColorRole.RAPID to "G00",
            SimulationColorRole.LINEAR to "G01 / G02 / G03",
            SimulationColorRole.HELIX to text(preferences.language, "Helix", "螺旋"),
            SimulationColorRole.DWELL to text(preferences.language, "Dwell", "停顿"),
        )
        // Rows appear in enum declaration order, and a divider follows each row, including the
        // last.
        SimulationColorRole.entries.forEach { role ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expandedSimulationColor.value = role }
                    .heightIn(min = 46.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    labels.getValue(role),
                    modifier = Modifier.weight(1f),
                )
                Box(contentAlignment = Alignment.TopStart) {
                    // simulationColors.getValue likewise requires a stored color for every role.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                Color(preferences.simulationColors.getValue(role)),
                                shape = androidx.compose.foundation.shape.CircleShape,
                            ),
                    )
                }
            }
            HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
        }
    }
}
