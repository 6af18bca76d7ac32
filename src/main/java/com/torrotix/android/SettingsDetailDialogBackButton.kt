/*
 * Puts a back-chevron header button in a dialog's header row. Tapping it calls `onDismiss`, and
 * the button's accessibility label comes from the chosen language.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncHeaderIconButton
import com.torrotix.android.ui.cncBackChevronIcon

@Composable
internal fun RowScope.SettingsDetailDialogBackButton(
    language: AppLanguage,
    onDismiss: () -> Unit,
) {
    // The icon size is fixed at 22 dp for this chevron.
    CncHeaderIconButton(
        icon = cncBackChevronIcon,
        contentDescription = text(language, "Back", "返回"),
        iconSize = 22.dp,
        onClick = onDismiss,
    )
}
