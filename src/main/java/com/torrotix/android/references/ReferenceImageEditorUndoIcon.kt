/*
 * Draws the 20dp undo toolbar icon with a localized content description, tinted to show whether
 * any undo history exists.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.editor.EditorUndoToolbarIcon
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors

@Composable
internal fun ReferenceImageEditorUndoIcon(
    language: AppLanguage,
    undo: MutableState<List<ReferenceProject>>
) {
    Icon(
        EditorUndoToolbarIcon,
        text(language, "Undo", "撤销"),
        Modifier.size(20.dp),
        tint = if (undo.value.isNotEmpty()) CncColors.accent else CncColors.secondaryText
    )
}
