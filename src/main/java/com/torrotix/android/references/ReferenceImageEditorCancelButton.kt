/*
 * Shows the localized Cancel header button, which runs close with the initial project, the close
 * callback and the editor state holders.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncHeaderTextButton

@Composable
internal fun RowScope.ReferenceImageEditorCancelButton(
    language: AppLanguage,
    initial: ReferenceProject,
    onClose: () -> Unit,
    project: MutableState<ReferenceProject>,
    textDraft: MutableState<ReferenceMark?>,
    discard: MutableState<Boolean>
) {
    val label = text(language, "Cancel", "取消")
    // Keyed on initial and onClose only; the state holders are captured by reference, so value
    // changes inside them need no new lambda.
    val action = remember(initial, onClose) {
        { close(initial, onClose, project, textDraft, discard) }
    }
    CncHeaderTextButton(label, onClick = action)
}
