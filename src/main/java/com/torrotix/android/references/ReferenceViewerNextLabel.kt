/*
 * Renders the centred "Next Attachment" label, in English or Chinese by app language, at the
 * viewer labels' shared type size.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncTypeScale

internal class ReferenceViewerNextLabel(
    private val language: AppLanguage,
) {
    /**
     * Takes the row scope it sits in, with the same signature as the fit and previous labels.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text(language, "Next Attachment", "下一附件"), fontSize = CncTypeScale.L_XSAIIZE, textAlign = TextAlign.Center)
    }
}
