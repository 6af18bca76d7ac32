/*
 * Draws the check icon for confirming text entry, tinted with the accent colour, with a
 * description in English or Chinese according to the chosen language.
 */
package com.torrotix.android.references

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors

internal class ConfirmTextIcon(
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Check, text(language, "Confirm Text", "确认文字"), tint = CncColors.accent)
    }
}
