/*
 * Renders the Cancel caption, in English or Chinese per language, at the extra-large type size
 * also used by the dialog title.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrotix.android.ui.CncTypeScale

internal class ImportMachineTypeCancelLabel(
    private val language: AppLanguage,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text(language, "Cancel", "取消"),
            fontSize = CncTypeScale.XL_XSAIIZE,
        )
    }
}
