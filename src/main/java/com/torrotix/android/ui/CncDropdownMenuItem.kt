/*
 * Wraps Material's DropdownMenuItem so that every menu shares the same type size and accent icon
 * colours.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

/**
 * Menu row at the L size with accent icons. selected tints the row; checked adds a trailing
 * check mark when no trailingIcon is given.
 */
@Composable
fun CncDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    selected: Boolean = false,
    checked: Boolean = false,
    enabled: Boolean = true,
) {
    // Only the font size is overridden in the inherited text style. An explicit trailingIcon takes
    // precedence over checked. The check mark has no content description, and the selected
    // background is appended after the caller's modifier.
    DropdownMenuItem(
        text = { CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontSize = CncTypeScale.L)) { text() } },
        onClick = onClick,
        modifier = if (selected) modifier.background(CncColors.selectedSurface) else modifier,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon ?: if (checked) { { Icon(Icons.Default.Check, contentDescription = null) } } else null,
        enabled = enabled,
        colors = MenuDefaults.itemColors(leadingIconColor = CncColors.accent, trailingIconColor = CncColors.accent),
    )
}
