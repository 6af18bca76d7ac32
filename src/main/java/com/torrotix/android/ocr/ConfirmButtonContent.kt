/*
 * Renders the row content of a confirm button: one Text whose label comes from text, given the app
 * language and an English and a Chinese string.
 */
package com.torrotix.android.ocr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrotix.android.AppLanguage
import com.torrotix.android.text

internal class ConfirmButtonContent(
    private val language: AppLanguage,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        scope.apply {
            Text(text(language, "OK", "确定"))
        }
    }
}
