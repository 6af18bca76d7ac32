/*
 * Renders the localized label that confirms and starts the simulation, in SemiBold at
 * CncTypeScale.m_XSAIIZE; like the cancel label, Content needs a RowScope receiver.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.torrotix.android.ui.CncTypeScale

internal class SimulationSafetyConfirmButtonText(
    private val language: AppLanguage
) {
    @Composable
    fun RowScope.Content() {
        Text(
            language.text(
                "I Understand, Start Simulation",
                "\u6211\u7406\u89e3\uff0c\u5f00\u59cb\u4eff\u771f"
            ),
            fontSize = CncTypeScale.m_XSAIIZE,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
