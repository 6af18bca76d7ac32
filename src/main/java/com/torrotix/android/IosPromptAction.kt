/*
 * Holds one prompt button's label, styling flags, optional key and click callback.
 */
package com.torrotix.android

import androidx.compose.ui.graphics.Color

internal data class IosPromptAction(
    val label: String,
    val color: Color = Color.Unspecified,
    val emphasized: Boolean = false,
    val key: String? = null,
    val onClick: () -> Unit
)
