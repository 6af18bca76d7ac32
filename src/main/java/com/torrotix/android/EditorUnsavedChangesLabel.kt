/*
 * Shows a modal dialog asking whether to save before leaving the editor, with a title above a row
 * of three equal-width buttons. Each label comes from text() in English or Chinese for the given
 * language and is paired with its callback in a list. The row draws the buttons in list order. The
 * private label helper bolds only the entry at index 2. Cancel and any dismiss request both call
 * the same onDismissRequest.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.torrotix.android.ui.CncColors

import com.torrotix.android.ui.CncTypeScale

/**
 * buttonIndex is the position in the dialog's button list. Reordering that list moves the bold
 * emphasis to whichever label lands at index 2.
 */
@Composable
private fun RowScope.EditorUnsavedChangesLabel(label: String, buttonIndex: Int) {
    // maxLines = 1 keeps each label on one line. Each button gets about (300 - 2 × 0.5) / 3 ≈
    // 99.7dp of width.
    Text(
        label,
        fontSize = CncTypeScale.L,
        fontWeight = if (buttonIndex == 2) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
}

/** Leaving the editor with unsaved edits: don't save, cancel (stay), or save. */
@Composable
internal fun EditorUnsavedChangesDialog(
    language: AppLanguage,
    onLeaveWithoutSaving: () -> Unit,
    onDismissRequest: () -> Unit,
    onSaveChanges: () -> Unit
) {
    // Compose's Dialog calls onDismissRequest on back press or a tap outside, so those act exactly
    // like the Cancel button.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(Modifier.width(300.dp), RoundedCornerShape(14.dp), CncColors.elevatedSurface) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text(language, "Save changes before leaving?", "离开前保存修改？"),
                    Modifier.padding(20.dp),
                    fontSize = CncTypeScale.l,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                // The 52dp height is fixed so fillMaxHeight on each button fills the whole cell.
                Row(Modifier.fillMaxWidth().height(52.dp)) {
                    // The list order sets both the left-to-right layout and which entry gets bold
                    // text.
                    val buttons = listOf(
                        text(language, "Don't Save", "不保存") to onLeaveWithoutSaving,
                        text(language, "Cancel", "取消") to onDismissRequest,
                        text(language, "Save", "保存") to onSaveChanges,
                    )
                    // The divider is drawn only before the second and third buttons, which gives
                    // two separators for three buttons.
                    buttons.forEachIndexed { index, (label, onClick) ->
                        if (index > 0) VerticalDivider(thickness = 0.5.dp, color = CncColors.border)
                        // RectangleShape lets the pressed highlight fill the cell to its edges and
                        // meet the dividers.
                        TextButton(onClick, Modifier.weight(1f).fillMaxHeight(), shape = RectangleShape) {
                            EditorUnsavedChangesLabel(label, index)
                        }
                    }
                }
            }
        }
    }
}
