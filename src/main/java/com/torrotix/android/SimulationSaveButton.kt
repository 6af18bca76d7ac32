/*
 * Header text button that a RowScope invokes like a composable. Its label follows the language
 * preference, and a tap runs the supplied callback that saves precision and dismisses.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.torrotix.android.ui.CncHeaderTextButton

internal class SimulationSaveButton(
    private val preferences: AppPreferenceState,
    private val saveSimulationPrecisionAndDismiss: () -> Unit
) {
    @Composable
    operator fun RowScope.invoke() {
        CncHeaderTextButton(preferences.language.text("Save", "保存"), onClick = { saveSimulationPrecisionAndDismiss() })
    }
}
