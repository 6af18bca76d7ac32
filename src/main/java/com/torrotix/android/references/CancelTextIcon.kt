/*
 * Draws the close icon for cancelling text entry, tinted with the accent colour, with a
 * description in English or Chinese according to the language given at construction.
 */
package com.torrotix.android.references

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors

internal class CancelTextIcon(
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Close, text(language, "Cancel Text", "取消文字"), tint = CncColors.accent)
    }
}
