/*
 * Renders the localized Cancel label on one line at CncTypeScale.m_XSAIIZE; Content extends
 * RowScope, so it needs a Row scope as receiver, such as a button's content.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.torrotix.android.ui.CncTypeScale

internal class SimulationSafetyCancelButtonText(
    private val language: AppLanguage
) {
    @Composable
    fun RowScope.Content() {
        Text(
            language.text(
                "Cancel",
                "\u53d6\u6d88"
            ),
            fontSize = CncTypeScale.m_XSAIIZE,
            maxLines = 1
        )
    }
}
