/*
 * Renders the restore-defaults control for simulation settings and, after a restore, a
 * confirmation row beneath it. Pressing the button only sets confirmingSimulationReset to true,
 * and no settings are changed in this file. The success row appears only while
 * didResetSimulationSettings is true, a flag this section reads but never writes.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

internal class ResetSimulationSettingsSection(
    private val confirmingSimulationReset: MutableState<Boolean>,
    private val preferences: AppPreferenceState,
    private val didResetSimulationSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Remembered per state object, so recomposition hands TextButton the same lambda.
        val onReset = remember(confirmingSimulationReset) {
            { confirmingSimulationReset.value = true }
        }
        // The 48 dp minimum height keeps a usable touch target. The label Text sets no colour of
        // its own, so it inherits the error content colour set here.
        TextButton(
            onClick = onReset,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { with(ResetSimulationButtonContent(preferences)) { invoke() } }
        // Reading the value here makes this block recompose when the flag flips, which adds or
        // removes the divider and row.
        if (didResetSimulationSettings.value) {
            HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // There is no content description because the text beside the icon already states
                // the result for screen readers.
                Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, tint = CncColors.accent)
                Text(
                    text(preferences.language, "Default simulation settings restored.", "已恢复默认仿真设置。"),
                    color = CncColors.accent,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The reset button's label, in the error colour the button gives it. */
internal class ResetSimulationButtonContent(
    private val preferences: AppPreferenceState,
) {
    /**
     * Declared on RowScope because the TextButton content lambda is a RowScope, and that is where
     * the with block calls it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text(preferences.language, "Restore Default Simulation Settings", "恢复默认仿真设置"))
    }
}
