/*
 * Shows the machine type as a localized label in the extra-large type size. Because when is used
 * as a value, a new MachineType needs a branch here before the code compiles.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.torrotix.android.data.MachineType
import com.torrotix.android.ui.CncTypeScale

private class ImportMachineTypeLabel(
    private val machineType: MachineType,
    private val language: AppLanguage
) {
    @Composable
    operator fun RowScope.invoke() {
        val label = when (machineType) {
            MachineType.TURNING -> text(language, "Turning", "车床")
            MachineType.MILLING -> text(language, "Milling", "铣床")
        }
        Text(label, fontSize = CncTypeScale.XL)
    }
}

/** The machine types the import dialog offers, in the order of its buttons. */
internal val importMachineTypeChoiceOrder = listOf(MachineType.MILLING, MachineType.TURNING)

@Composable
internal fun RowScope.ImportMachineTypeChoiceLabel(machineType: MachineType, language: AppLanguage) {
    with(ImportMachineTypeLabel(machineType, language)) { invoke() }
}
