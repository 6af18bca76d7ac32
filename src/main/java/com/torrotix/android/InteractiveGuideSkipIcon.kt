/*
 * Draws a 17dp close icon for skipping the interactive guide, with Skip or its Chinese form as its
 * description.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InteractiveGuideSkipIcon(
    private val language: AppLanguage,
) {
    @Composable
    fun Content() {
        Icon(
            Icons.Default.Close,
            text(language, "Skip", "跳过"),
            Modifier.size(17.dp),
        )
    }
}
