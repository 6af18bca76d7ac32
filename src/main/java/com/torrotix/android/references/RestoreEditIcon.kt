/*
 * Draws the restore icon, showing it in the secondary text colour when there is nothing to restore
 * and in the accent colour otherwise.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors

internal class RestoreEditIcon(
    private val language: AppLanguage,
    private val initial: ReferenceProject,
    private val project: MutableState<ReferenceProject>,
    private val textDraft: MutableState<ReferenceMark?>,
) {
    @Composable
    operator fun invoke() {
        // Dimmed only when project equals the snapshot taken at construction and no text draft is
        // open; reading both states here makes the tint update whenever either one changes.
        Icon(
            Icons.Default.Restore,
            text(language, "Restore This Edit", "恢复本次编辑"),
            Modifier.size(20.dp),
            if (project.value == initial && textDraft.value == null) CncColors.secondaryText else CncColors.accent,
        )
    }
}
