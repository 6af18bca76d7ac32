/*
 * Renders a font catalog button's status text, choosing between the localized use and download
 * wordings.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.torrotix.android.AppLanguage
import com.torrotix.android.text

/** 字体目录按钮上的状态文字。 */
internal class ReferenceFontButtonLabel(
    private val available: Boolean,
    private val language: AppLanguage
) {
    /**
     * A RowScope operator, so it is called as a function inside any RowScope content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (available) language.text("Use", "使用") else language.text("Download", "下载")
        )
    }
}
