/*
 * Shows a guide action's caption as plain text inside a row-scoped slot, such as a button's
 * content.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class InteractiveGuideActionLabel(
    private val actionLabel: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(actionLabel)
    }
}
